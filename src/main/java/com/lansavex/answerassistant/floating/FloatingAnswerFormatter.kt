/*
 * Builds the strings the floating window shows for a result state. Compact mode squeezes a
 * multi-question answer block into one line, or otherwise falls back to the first non-blank line.
 * Detailed mode returns the full answer. The placeholder passes known status strings through and
 * shows 暂无 for anything else.
 */
package com.lansavex.answerassistant.floating

fun answerTextForDisplay(
    state: FloatingResultBus.ResultState,
    mode: FloatingAnswerDisplayMode
): String {
    return when (mode) {
        FloatingAnswerDisplayMode.COMPACT -> compactAnswerText(state)
        FloatingAnswerDisplayMode.DETAILED -> detailedAnswerText(state)
    }
}

fun compactAnswerText(state: FloatingResultBus.ResultState): String {
    val answer = state.answerText.orEmpty()
    return compactMultiQuestionAnswer(answer)
        ?: answer.lineSequence().firstOrNull { it.isNotBlank() }
        ?: ""
}

fun detailedAnswerText(state: FloatingResultBus.ResultState): String {
    return state.answerText.orEmpty()
}

/**
 * For example, 共2题 / 1. 当前应选：AB 防触电措施 / 2. 题库答案：C gives 共2题：1.AB防触电措施；2.C. It returns null when
 * the first line is not a header, so the caller falls back.
 */
private fun compactMultiQuestionAnswer(answer: String): String? {
    val lines = answer
        .lineSequence()
        .map(String::trim)
        .filter(String::isNotBlank)
        .toList()
    val header = lines.firstOrNull() ?: return null
    if (!multiQuestionHeaderRegex.matches(header)) return null

    // Lines that don't match the pattern are dropped, and each item's text is cut to eight
    // characters.
    val items = lines.drop(1).mapNotNull { line ->
        val match = multiQuestionAnswerLineRegex.matchEntire(line) ?: return@mapNotNull null
        val index = match.groupValues[1]
        val letters = match.groupValues[2]
        val text = match.groupValues[3]
            .trim()
            .take(MAX_COMPACT_MULTI_ANSWER_TEXT_LENGTH)
        if (text.isBlank()) {
            "$index.$letters"
        } else {
            "$index.$letters$text"
        }
    }
    // A header with no parsable items is shown by itself.
    if (items.isEmpty()) return header
    return "$header：${items.joinToString("；")}"
}

private const val MAX_COMPACT_MULTI_ANSWER_TEXT_LENGTH = 8

private val multiQuestionHeaderRegex = Regex("^共\\d+题$")

private val multiQuestionAnswerLineRegex =
    Regex("^(\\d+)\\.\\s*(?:当前应选|题库答案)：([A-I]+)\\s*(.*)$")

fun floatingAnswerPlaceholderText(state: FloatingResultBus.ResultState): String {
    return when (state.statusText) {
        "额度用尽，请充值！",
        "已停止",
        "未开始",
        "识别中",
        "等待下题" -> state.statusText

        else -> "暂无"
    }
}

fun floatingStatusText(state: FloatingResultBus.ResultState): String {
    return ""
}
