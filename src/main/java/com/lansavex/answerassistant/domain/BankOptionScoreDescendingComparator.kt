/*
 * Orders bank option matches by score, highest first, by comparing o2 before o1; it wraps no other
 * comparator.
 */
package com.lansavex.answerassistant.domain

private class BankOptionScoreDescendingComparator : Comparator<QuestionMatcher.BankOptionMatch> {
    override fun compare(o1: QuestionMatcher.BankOptionMatch, o2: QuestionMatcher.BankOptionMatch): Int =
        compareValues(o2.score, o1.score)
}
