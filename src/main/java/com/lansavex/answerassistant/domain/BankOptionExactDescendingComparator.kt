/*
 * Orders bank option matches by the wrapped comparator first, then by exact value.
 */
package com.lansavex.answerassistant.domain

private class BankOptionExactDescendingComparator(
    private val thenByDescending: Comparator<QuestionMatcher.BankOptionMatch>,
) : Comparator<QuestionMatcher.BankOptionMatch> {
    /**
     * Swapping o2 and o1 makes this tiebreak descending.
     */
    override fun compare(o1: QuestionMatcher.BankOptionMatch, o2: QuestionMatcher.BankOptionMatch): Int =
        thenByDescending.compare(o1, o2).takeIf { it != 0 } ?: compareValues(o2.exact, o1.exact)
}
