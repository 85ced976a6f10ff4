/*
 * Orders layout option markers by their line's centerY, smallest first.
 */
package com.lansavex.answerassistant.domain

private class OptionCenterYComparator : Comparator<QuestionMatcher.LayoutOptionMarker> {
    override fun compare(o1: QuestionMatcher.LayoutOptionMarker, o2: QuestionMatcher.LayoutOptionMarker): Int =
        compareValues(o1.line.centerY, o2.line.centerY)
}
