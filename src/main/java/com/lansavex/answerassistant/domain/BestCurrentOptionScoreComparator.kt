/*
 * Orders current option matches by the wrapped comparator, then by the summed score of their
 * answers, ascending.
 */
package com.lansavex.answerassistant.domain

private class BestCurrentOptionScoreComparator(
    private val thenBy: Comparator<QuestionMatcher.CurrentOptionMatch>,
) : Comparator<QuestionMatcher.CurrentOptionMatch> {
    override fun compare(o1: QuestionMatcher.CurrentOptionMatch, o2: QuestionMatcher.CurrentOptionMatch): Int =
        thenBy.compare(o1, o2).takeIf { it != 0 } ?: run {
            // Each answer's score is added up, and an empty answers list sums to zero.
            val score1 = o1.answers.sumOf { it.score }
            val score2 = o2.answers.sumOf { it.score }
            compareValues(score1, score2)
    }
}
