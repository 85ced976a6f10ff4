/*
 * Orders OCR text lines by the wrapped comparator, falling back to left, smallest first, on ties.
 */
package com.lansavex.answerassistant.domain

private class OptionLeftComparator(
    private val thenBy: Comparator<OcrTextLine>,
) : Comparator<OcrTextLine> {
    override fun compare(o1: OcrTextLine, o2: OcrTextLine): Int =
        thenBy.compare(o1, o2).takeIf { it != 0 } ?: compareValues(o1.left, o2.left)
}
