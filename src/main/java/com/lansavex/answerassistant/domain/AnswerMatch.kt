/*
 * Pairs an answer text with its located letter and a score.
 */
package com.lansavex.answerassistant.domain

data class AnswerMatch(
    val currentLetter: String,
    val answerText: String,
    val score: Double
)
