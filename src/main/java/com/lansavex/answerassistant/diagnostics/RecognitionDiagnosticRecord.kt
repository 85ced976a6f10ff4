/*
 * Holds one immutable snapshot of a recognition pass, pairing the OCR result with the matched
 * question, its answers and options, and the answers currently chosen with their scores.
 */
package com.lansavex.answerassistant.diagnostics

/**
 * Callers that omit the defaulted layout lines and answer source must pass displayText by name,
 * since it follows them.
 */
data class RecognitionDiagnosticRecord(
    val timestampMillis: Long,
    val sequence: Int,
    val stage: String,
    val ocrText: String,
    val ocrTextLength: Int,
    val matchedStem: String?,
    val questionScore: Double?,
    val confident: Boolean?,
    val questionAnswerLetters: String,
    val questionAnswerTexts: List<String>,
    val questionOptions: List<String>,
    val currentOptions: List<String>,
    val currentAnswerLetters: String,
    val currentAnswerDetails: List<String>,
    val currentAnswerScores: List<String>,
    val ocrLayoutLines: List<String> = emptyList(),
    val answerSource: String = "",
    val displayText: String
)
