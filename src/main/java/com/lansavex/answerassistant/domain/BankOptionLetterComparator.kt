/*
 * Orders bank option matches by the wrapped comparator, using bankLetter ascending only when that
 * comparator returns zero.
 */
package com.lansavex.answerassistant.domain

private class BankOptionLetterComparator(
    private val thenBy: Comparator<QuestionMatcher.BankOptionMatch>,
) : Comparator<QuestionMatcher.BankOptionMatch> {
    override fun compare(o1: QuestionMatcher.BankOptionMatch, o2: QuestionMatcher.BankOptionMatch): Int =
        thenBy.compare(o1, o2).takeIf { it != 0 } ?: compareValues(o1.bankLetter, o2.bankLetter)
}
