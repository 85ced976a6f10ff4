/*
 * Orders OCR text lines by the wrapped comparator, using left ascending only to break its ties.
 */
package com.lansavex.answerassistant.domain

private class StemLeftComparator(
    private val thenBy: Comparator<OcrTextLine>,
) : Comparator<OcrTextLine> {
    override fun compare(o1: OcrTextLine, o2: OcrTextLine): Int =
        thenBy.compare(o1, o2).takeIf { it != 0 } ?: compareValues(o1.left, o2.left)
}
