/*
 * Classifies screen text into a ScreenState, checking analysis markers first, then answer-card
 * markers, then question markers, and returning OTHER otherwise.
 */
package com.lansavex.answerassistant.domain

fun classifyScreenState(text: String): ScreenState {
    // Only plain spaces are removed before the marker checks; the option regexes below use the
    // original text.
    val compact = text.replace(" ", "")
    val analysisMarkers = listOf("标准答案", "正确答案", "答案解析", "答案解祈", "答案析")
    if (analysisMarkers.any { it in compact }) return ScreenState.ANSWER_ANALYSIS
    if ("答题卡" in compact && ("已答" in compact || "未答" in compact || "当前" in compact)) {
        return ScreenState.ANSWER_CARD
    }
    val questionMarkers = listOf("单选题", "单迭题", "单进题", "多选题", "判断题", "案例题", "单选", "多选", "判断")
    val hasQuestionMarker = questionMarkers.any { it in compact }
    val answerBar = "保存" in compact && ("确定" in compact || "上一题" in compact || "下一题" in compact)
    val optionStart = Regex("""(?:^|[\s|])A[.．、:：)）]""").containsMatchIn(text) &&
        Regex("""(?:^|[\s|])B[.．、:：)）]""").containsMatchIn(text)
    // QUESTION needs a type marker, or else both the save bar and the A and B option labels.
    return if (hasQuestionMarker || (answerBar && optionStart)) {
        ScreenState.QUESTION
    } else {
        ScreenState.OTHER
    }
}
