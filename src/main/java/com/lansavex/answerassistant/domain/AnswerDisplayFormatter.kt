/*
 * Builds display text for question-match results. formatMatchedAnswers puts a count header over
 * several results, each shown as a numbered one-line summary from singleLineMatchedAnswer, and
 * hands a single result to formatMatchedAnswer. Both paths call currentAnswerLetters, which
 * returns letters only when the located answers cover every bank answer text; otherwise output
 * falls back to the bank letters, then to the bank answer texts. Every shown answer text passes
 * through truncateAnswerText.
 */
package com.lansavex.answerassistant.domain

/**
 * Text longer than this is cut to this many characters and given a trailing ellipsis.
 */
private const val MAX_ANSWER_DISPLAY_LENGTH = 23

fun formatMatchedAnswers(results: List<QuestionMatchResult>): String {
    // An empty list yields an empty string, not a header with zero items.
    if (results.isEmpty()) return ""
    if (results.size == 1) return formatMatchedAnswer(results.single())
    return buildString {
        append("共")
        append(results.size)
        append("题")
        results.forEachIndexed { index, result ->
            append('\n')
            // Items are numbered from 1.
            append(index + 1)
            append(". ")
            append(singleLineMatchedAnswer(result))
        }
    }
}

fun formatMatchedAnswer(result: QuestionMatchResult): String {
    val currentAnswers = result.currentAnswers
        .distinctBy { it.currentLetter to it.answerText }
    val answerPrefix = answerPrefix(result, currentAnswers)

    // Multiple choice whose answers were not all located: list every bank option with where it currently sits.
    if (result.question.type == QuestionType.MULTIPLE && !hasCompleteCurrentAnswers(result, currentAnswers)) {
        // These letters are shown even though they do not cover every answer.
        val presentCurrentLetters = currentAnswers
            .map { it.currentLetter.trim().uppercase() }
            .filter { it.isNotBlank() }
            .distinct()
            .sorted()
        // If two located entries share a normalized text, the later one wins.
        val currentByOption = currentAnswers.associateBy { TextNormalizer.normalizeOption(it.answerText) }
        val lines = result.question.answerLetters
            .map { it.trim().uppercase() }
            .filter { it.isNotBlank() }
            .distinct()
            .mapNotNull { bankLetter ->
                val optionText = result.question.options[bankLetter] ?: return@mapNotNull null
                val currentLetter = currentByOption[TextNormalizer.normalizeOption(optionText)]
                    ?.currentLetter
                    ?.trim()
                    ?.uppercase()
                val suffix = currentLetter.takeUnless { it.isNullOrBlank() }
                    ?.let { "当前$it" }
                    ?: "未定位"
                "${truncateAnswerText(optionText)}（$suffix）"
            }
            .joinToString("；")
        if (lines.isBlank()) return "答案内容：\n（请根据内容手动选择具体的选项）"
        // With no letter located, a hint to pick by hand follows; otherwise the located letters
        // head the list, e.g. C and A become "AC".
        return if (presentCurrentLetters.isEmpty()) {
            "答案内容：\n$lines\n（请根据内容手动选择具体的选项）"
        } else {
            val prefix = "已定位当前选项：${presentCurrentLetters.joinToString("")}\n答案内容：\n"
            prefix + lines
        }
    }

    if (currentAnswers.isNotEmpty()) {
        val currentComparator = compareBy<AnswerMatch> {
            // Blank letters sort as "~", which comes after all ASCII letters, so unlocated answers
            // go last.
            if (it.currentLetter.isBlank()) "~" else it.currentLetter
        }.thenBy { it.answerText }
        return answerPrefix + currentAnswers
            .sortedWith(currentComparator)
            .joinToString("；") { item ->
                if (item.currentLetter.isBlank()) {
                    truncateAnswerText(item.answerText)
                } else {
                    "${item.currentLetter}. ${truncateAnswerText(item.answerText)}"
                }
            }
    }

    // Reached only when nothing was located at all; shows the bank answer texts with the
    // bank-letter prefix, if any.
    return answerPrefix + result.question.answerTexts
        .distinct()
        .joinToString("；") { answerText ->
            truncateAnswerText(answerText)
        }
}

private fun singleLineMatchedAnswer(result: QuestionMatchResult): String {
    val currentAnswers = result.currentAnswers.distinctBy { it.currentLetter to it.answerText }
    val currentLetters = currentAnswerLetters(result, currentAnswers)
    val bankLetters = questionBankAnswerLetters(result)
    val answerText = result.question.answerTexts
        .distinct()
        .joinToString("、") { truncateAnswerText(it) }
    // Located letters take priority over bank letters, and any letters are shown before bare text.
    return when {
        currentLetters.isNotBlank() && answerText.isNotBlank() -> "当前应选：$currentLetters $answerText"
        currentLetters.isNotBlank() -> "当前应选：$currentLetters"
        bankLetters.isNotBlank() && answerText.isNotBlank() -> "题库答案：$bankLetters $answerText"
        bankLetters.isNotBlank() -> "题库答案：$bankLetters"
        else -> answerText
    }
}

/**
 * A non-blank result means every bank answer was located.
 */
private fun hasCompleteCurrentAnswers(result: QuestionMatchResult, currentAnswers: List<AnswerMatch>): Boolean =
    currentAnswerLetters(result, currentAnswers).isNotBlank()

private fun answerPrefix(result: QuestionMatchResult, currentAnswers: List<AnswerMatch>): String {
    val currentLetters = currentAnswerLetters(result, currentAnswers)
    if (currentLetters.isNotBlank()) return "当前应选：$currentLetters\n"
    val bankLetters = questionBankAnswerLetters(result)
    return if (bankLetters.isNotBlank()) "题库答案：${bankLetters}\n" else ""
}

private fun currentAnswerLetters(result: QuestionMatchResult, currentAnswers: List<AnswerMatch>): String {
    // Example: bank texts X and Y with X located at D and Y at B gives "BD"; if only X was
    // located, the sizes differ (1 vs 2) and the result is empty.
    val expectedCount = result.question.answerTexts.distinct().size
    if (expectedCount == 0) return ""
    if (currentAnswers.size != expectedCount) return ""
    if (currentAnswers.any { it.currentLetter.isBlank() }) return ""
    val matchedTexts = currentAnswers.map { it.answerText }.toSet()
    // Checks coverage as well as count, since one text located twice can reach the expected size.
    if (result.question.answerTexts.any { it !in matchedTexts }) return ""
    return currentAnswers
        .map { it.currentLetter.trim().uppercase() }
        .filter { it.isNotBlank() }
        .distinct()
        .sorted()
        .joinToString("")
}

private fun questionBankAnswerLetters(result: QuestionMatchResult): String =
    result.question.answerLetters
        .map { it.trim().uppercase() }
        .filter { it.isNotBlank() }
        .distinct()
        .sorted()
        .joinToString("")

private fun bankLetterForAnswerText(question: Question, answerText: String): String? {
    val normalizedAnswer = TextNormalizer.normalizeOption(answerText)
    if (normalizedAnswer.isBlank()) return null
    return question.options
        .entries
        .firstOrNull { (_, optionText) ->
            TextNormalizer.normalizeOption(optionText) == normalizedAnswer
        }
        ?.key
}

private fun truncateAnswerText(text: String): String {
    val normalized = text.trim()
    if (normalized.length <= MAX_ANSWER_DISPLAY_LENGTH) return normalized
    // A 30-character text becomes its first 23 characters plus "…".
    return normalized.take(MAX_ANSWER_DISPLAY_LENGTH) + "…"
}
