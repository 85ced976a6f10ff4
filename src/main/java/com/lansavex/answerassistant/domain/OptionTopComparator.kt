/*
 * Orders OCR text lines by top, ascending, with no tiebreak.
 */
package com.lansavex.answerassistant.domain

private class OptionTopComparator : Comparator<OcrTextLine> {
    override fun compare(o1: OcrTextLine, o2: OcrTextLine): Int =
        compareValues(o1.top, o2.top)
}
