/*
 * Pairs a question with its matched current answers, score and confidence flag.
 */
package com.lansavex.answerassistant.domain

data class QuestionMatchResult(
    val question: Question,
    val currentAnswers: List<AnswerMatch>,
    val questionScore: Double,
    val confident: Boolean,
    val answerSource: String = ""
)
