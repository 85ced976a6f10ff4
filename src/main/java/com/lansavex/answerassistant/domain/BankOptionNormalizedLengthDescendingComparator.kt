/*
 * Orders bank option matches by the wrapped comparator first, breaking ties by normalizedLength.
 */
package com.lansavex.answerassistant.domain

private class BankOptionNormalizedLengthDescendingComparator(
    private val thenByDescending: Comparator<QuestionMatcher.BankOptionMatch>,
) : Comparator<QuestionMatcher.BankOptionMatch> {
    /**
     * The arguments are swapped, so the longer normalized length sorts first: 9 comes before 5.
     */
    override fun compare(o1: QuestionMatcher.BankOptionMatch, o2: QuestionMatcher.BankOptionMatch): Int =
        thenByDescending.compare(o1, o2).takeIf { it != 0 }
            ?: compareValues(o2.normalizedLength, o1.normalizedLength)
}
