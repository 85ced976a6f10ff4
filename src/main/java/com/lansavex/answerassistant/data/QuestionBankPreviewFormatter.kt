/*
 * Builds the text preview of the question bank: a header with the total count, up to previewLimit
 * numbered entries showing type label, stem and answer letters, and a note when entries were cut.
 * Stored type strings map to Chinese labels through QuestionType, or show as stored when unknown.
 */
package com.lansavex.answerassistant.data

import com.lansavex.answerassistant.domain.QuestionType

internal fun formatQuestionBankPreview(
    questions: List<QuestionEntity>,
    previewLimit: Int = 30,
    totalQuestionCount: Int = questions.size,
): String {
    if (totalQuestionCount == 0) return "当前题库为空"

    val visiblePreviewContent = questions.take(previewLimit)
        .mapIndexed { index, entity ->
            val displayName = displayName(entity.type)
            "${index + 1}. [$displayName] ${entity.stem}\n答案：${entity.answerLetters}"
        }

    // With 45 questions and the default limit of 30, the note says only the first 30 are shown; at
    // exactly 30, no note is added.
    val suffix = if (totalQuestionCount > previewLimit) {
        "\n\n仅显示前 $previewLimit 道"
    } else {
        ""
    }
    val previewBody = visiblePreviewContent.joinToString(separator = "\n\n")

    return "当前题库共 $totalQuestionCount 道题\n\n$previewBody$suffix"
}

// Falls back to the raw stored type when it is not a known QuestionType.
private fun displayName(typeName: String): String =
    runCatching {
        QuestionType.valueOf(typeName).displayName
    }.getOrElse { typeName }

private val QuestionType.displayName: String
    get() = when (this) {
        QuestionType.SINGLE -> "单选题"
        QuestionType.MULTIPLE -> "多选题"
        QuestionType.TRUE_FALSE -> "判断题"
    }
