/*
 * Turns a snapshot of accessibility nodes into a question screen. Each node with text and parsable
 * bounds becomes an item; noise is dropped, items are sorted top-to-bottom then left-to-right, and
 * items on roughly the same row are merged. The parser then finds the question-type header, the
 * last A-first sequential run of lettered options after it, and the stem lying between them. It
 * returns null when there is no header, no option run of at least two items, or a blank stem. The
 * helpers keep no state and share only the regexes and constants in the companion.
 */
package com.lansavex.answerassistant.accessibility

import com.lansavex.answerassistant.diagnostics.AccessibilityNodeRecord
import com.lansavex.answerassistant.diagnostics.AccessibilityNodeSnapshotRecord
import kotlin.math.abs

class AccessibilityQuestionParser {
    fun parse(snapshot: AccessibilityNodeSnapshotRecord): AccessibilityQuestionScreen? {
        // Sorting must come before row merging, because grouping compares each item only with the
        // first item of the row being built.
        val textItems = snapshot.nodes
            .mapNotNull { it.toTextItem() }
            .filter { !isNoiseText(it.text) }
            .sortedWith(compareBy<TextItem> { it.top }.thenBy { it.left })
            .mergeRelatedSameRowTextItems()

        val questionTypeIndex = textItems.indexOfFirst { it.text.isQuestionTypeText() }
        if (questionTypeIndex < 0) return null

        val optionRange = optionRangeAfter(textItems, questionTypeIndex)
        if (optionRange == IntRange.EMPTY) return null

        val options = textItems.slice(optionRange)
        if (options.size < 2) return null

        val questionHeader = textItems[questionTypeIndex].text.toQuestionHeader() ?: return null
        // Progress comes from the header itself, as in "单选题[3/10]", or else is rebuilt from
        // fragments split across separate nodes.
        val progress = questionHeader.progress ?: progressTextAfter(textItems, questionTypeIndex)
        // The stem is every item strictly between the header and the first option, joined with no
        // separator.
        val stem = textItems
            .subList(questionTypeIndex + 1, optionRange.first)
            .map { it.text }
            .filterNot { isProgressFragment(it) || isBase64LikeText(it) }
            .joinToString(separator = "")
            .trim()
        if (stem.isBlank()) return null

        // The first line is the header type plus any progress, followed by every later item one
        // per line, options included; progress fragments are dropped so they do not appear twice.
        val questionText = buildList {
            add("${questionHeader.questionType}${progress.orEmpty()}")
            textItems
                .subList(questionTypeIndex + 1, textItems.size)
                .map { it.text }
                .filterNot { isProgressFragment(it) || isBase64LikeText(it) }
                .forEach(::add)
        }.joinToString(separator = "\n")

        return AccessibilityQuestionScreen(
            screenText = questionText,
            questionKeyText = stem
        )
    }

    private fun AccessibilityNodeRecord.toTextItem(): TextItem? {
        // Text is preferred over contentDescription, and blank values count as missing.
        val nodeText = text?.trim()?.takeIf { it.isNotEmpty() }
            ?: contentDescription?.trim()?.takeIf { it.isNotEmpty() }
            ?: return null
        val bounds = boundsInScreen.toBounds() ?: return null
        return TextItem(text = nodeText, left = bounds.left, top = bounds.top)
    }

    private fun progressTextAfter(items: List<TextItem>, questionTypeIndex: Int): String? {
        // Scanning stops at the first option or long stem text, so fragments such as "[", "3" and
        // "/10]" join into "[3/10]", which the regex then extracts.
        val progressItems = items
            .drop(questionTypeIndex + 1)
            .takeWhile { !it.text.isOptionText() && !isLongStemText(it.text) }
            .map { it.text }
            .filter { isProgressFragment(it) }
        if (progressItems.isEmpty()) return null

        return progressRegex.find(progressItems.joinToString(separator = ""))?.value
    }

    private fun List<TextItem>.mergeRelatedSameRowTextItems(): List<TextItem> {
        if (isEmpty()) return this

        return groupSameRowTextItems()
            .flatMap { row -> row.mergeRelatedTextItems() }
    }

    private fun List<TextItem>.groupSameRowTextItems(): List<List<TextItem>> {
        val rows = mutableListOf<MutableList<TextItem>>()
        forEach { item ->
            val lastRow = rows.lastOrNull()
            // Items are measured against the row's first item with a tolerance of 24 px: with tops
            // 100, 120 and 130, the 120 item joins the row and the 130 item starts a new one.
            if (lastRow == null || abs(item.top - lastRow.first().top) > SAME_ROW_TOP_TOLERANCE_PX) {
                rows.add(mutableListOf(item))
            } else {
                lastRow.add(item)
            }
        }
        return rows
    }

    private fun List<TextItem>.mergeRelatedTextItems(): List<TextItem> {
        val rowItems = sortedBy { it.left }
        // A header row is fused into one item, so "单选题" and "[3/10]" become "单选题[3/10]" and can
        // match the header regex.
        if (rowItems.firstOrNull()?.text?.isQuestionTypeText() == true) {
            return listOf(rowItems.mergeAll())
        }

        val merged = mutableListOf<TextItem>()
        var index = 0
        while (index < rowItems.size) {
            val item = rowItems[index]
            val next = rowItems.getOrNull(index + 1)
            // A bare marker takes in the following non-option text: "B" plus "错误" becomes "B 错误",
            // which optionRegex then accepts.
            if (next != null && item.text.isStandaloneOptionMarker() && !next.text.isOptionText() && !next.text.isStandaloneOptionMarker()) {
                merged += item.mergeWith(next)
                index += 2
            } else {
                merged += item
                index += 1
            }
        }
        return merged
    }

    private fun List<TextItem>.mergeAll(): TextItem {
        val sorted = sortedBy { it.left }
        return TextItem(
            text = sorted.joinToString(separator = "") { it.text },
            left = sorted.first().left,
            top = sorted.minOf { it.top }
        )
    }

    private fun TextItem.mergeWith(other: TextItem): TextItem {
        // A one-letter marker gets a space so that optionRegex's whitespace branch matches; a
        // marker with punctuation, such as "B.", joins directly.
        val mergedText = if (text.trim().length == 1) {
            "${text.trim()} ${other.text}"
        } else {
            "$text${other.text}"
        }
        return TextItem(text = mergedText, left = left, top = minOf(top, other.top))
    }

    // The last run of consecutive option items lettered A, B, C... wins.
    private fun optionRangeAfter(items: List<TextItem>, questionTypeIndex: Int): IntRange {
        var bestRange = IntRange.EMPTY
        var index = questionTypeIndex + 1
        while (index < items.size) {
            val letter = items[index].text.optionLetter()
            if (letter == null) {
                index += 1
                continue
            }
            val start = index
            val letters = mutableListOf(letter)
            index += 1
            // The letter is added only when it is non-null, so the run ends at the first item that
            // is not an option.
            while (index < items.size && items[index].text.optionLetter()?.also { letters.add(it) } != null) {
                index += 1
            }
            val exclusiveEnd = index
            // A run that fails the check is discarded, but the index has already moved past it;
            // any later valid run replaces an earlier one.
            if (letters.isSequentialOptionRun()) {
                bestRange = start until exclusiveEnd
            }
        }
        return bestRange
    }

    private fun List<String>.isSequentialOptionRun(): Boolean {
        if (size < 2) return false
        if (first() != "A") return false
        // The check compares character codes: A,B,C passes, but A,C or B,C fails.
        return zipWithNext().all { (current, next) ->
            next.first() == current.first() + 1
        }
    }

    private fun String.isQuestionTypeText(): Boolean = toQuestionHeader() != null

    private fun String.toQuestionHeader(): QuestionHeader? {
        val match = questionHeaderRegex.matchEntire(this) ?: return null
        return QuestionHeader(
            questionType = match.groupValues[1],
            progress = match.groupValues.getOrNull(2)?.takeIf { it.isNotBlank() }
        )
    }

    private fun String.isOptionText(): Boolean = optionRegex.containsMatchIn(this)

    /**
     * Group 1 is the letter. The regex needs content after the marker, so a lone "A" has no letter
     * here.
     */
    private fun String.optionLetter(): String? = optionRegex.find(this)?.groupValues?.getOrNull(1)

    private fun String.isStandaloneOptionMarker(): Boolean = standaloneOptionMarkerRegex.matches(trim())

    private fun isNoiseText(text: String): Boolean {
        if (text.isBlank()) return true
        // Checking progress first keeps "[" and "]" as progress fragments, even though they are
        // also listed in noiseTexts.
        if (isProgressFragment(text)) return false
        if (text in noiseTexts) return true
        if (text.contains("安全工作") && text.contains("题库")) return true
        if (isBase64LikeText(text)) return true
        return false
    }

    private fun isProgressFragment(text: String): Boolean = progressFragmentRegex.matches(text)

    private fun isLongStemText(text: String): Boolean {
        return text.length >= 12 && !isProgressFragment(text) && !isBase64LikeText(text)
    }

    private fun isBase64LikeText(text: String): Boolean {
        // Only strings of at least 80 characters drawn entirely from the base64 alphabet qualify.
        return text.length >= 80 && base64Regex.matches(text)
    }

    private fun String.toBounds(): Bounds? {
        // Parts that are not integers are dropped, so the string needs exactly four integer parts.
        // Only the first two, used as left and top, are kept.
        val values = split(',').mapNotNull { it.trim().toIntOrNull() }
        if (values.size != 4) return null
        return Bounds(left = values[0], top = values[1])
    }

    private data class TextItem(val text: String, val left: Int, val top: Int)
    private data class Bounds(val left: Int, val top: Int)
    private data class QuestionHeader(val questionType: String, val progress: String?)

    private companion object {
        const val SAME_ROW_TOP_TOLERANCE_PX = 24

        val noiseTexts: Set<String> = setOf(
            "南网强安",
            "保存",
            "答题卡",
            "上一题",
            "下一题",
            "确定",
            "[",
            "]",
            "良",
            "☆"
        )

        /**
         * Group 2 is the optional "[n/m]" suffix; when it is absent its value is empty and becomes
         * null in toQuestionHeader.
         */
        val questionHeaderRegex = Regex("^(单选题|单迭题|单进题|多选题|判断题|案例题)(\\[\\d+/\\d+\\])?$")
        val optionRegex = Regex("^([A-I])(?:[.．、:：)）]\\s*.+|\\s+.+)")
        val standaloneOptionMarkerRegex = Regex("^[A-I](?:[.．、:：)）])?$")
        /**
         * Matches pieces made only of brackets, slashes and digits, such as "[", "12" or "/30]".
         */
        val progressFragmentRegex = Regex("^[\\[\\]/\\d]+$")
        val progressRegex = Regex("\\[\\d+/\\d+\\]")
        val base64Regex = Regex("[A-Za-z0-9+/=]+")
    }
}
