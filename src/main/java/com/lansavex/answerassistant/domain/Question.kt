/*
 * Holds a question whose correct answers are option letters, and derives their display texts by
 * looking each letter up in the options map.
 */
package com.lansavex.answerassistant.domain

data class Question(
    val id: Long = 0,
    val type: QuestionType,
    val stem: String,
    val options: Map<String, String>,
    val answerLetters: List<String>
) {
    /**
     * Unknown letters are dropped; the fallback runs only when no letter resolves at all.
     */
    val answerTexts: List<String>
        get() = answerLetters.mapNotNull { options[it] }
            .ifEmpty {
                // True/false questions may have no option texts; map A/B to fixed labels
                if (type == QuestionType.TRUE_FALSE) {
                    answerLetters.mapNotNull { letter ->
                        when (letter.trim().uppercase()) {
                            "A" -> "正确"
                            "B" -> "错误"
                            else -> null
                        }
                    }
                } else {
                    emptyList()
                }
            }
}
