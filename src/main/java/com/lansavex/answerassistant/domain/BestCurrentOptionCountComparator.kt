/*
 * Orders current option matches by the size of their answers list, ascending, so 2 answers sort
 * before 3; it wraps no other comparator.
 */
package com.lansavex.answerassistant.domain

private class BestCurrentOptionCountComparator : Comparator<QuestionMatcher.CurrentOptionMatch> {
    override fun compare(o1: QuestionMatcher.CurrentOptionMatch, o2: QuestionMatcher.CurrentOptionMatch): Int =
        compareValues(
            o1.answers.size,
            o2.answers.size,
        )
}
