/*
 * Orders current option matches by the wrapped comparator, then by how many answers carry a
 * non-blank currentLetter, fewest first.
 */
package com.lansavex.answerassistant.domain

private class BestCurrentOptionBlankLetterComparator(
    private val thenBy: Comparator<QuestionMatcher.CurrentOptionMatch>,
) : Comparator<QuestionMatcher.CurrentOptionMatch> {
    override fun compare(o1: QuestionMatcher.CurrentOptionMatch, o2: QuestionMatcher.CurrentOptionMatch): Int =
        thenBy.compare(o1, o2).takeIf { it != 0 } ?: run {
            // Blank and whitespace-only letters are not counted, so answers with letters "A" and "
            // " count 1.
            val letterCount1 = o1.answers.count { it.currentLetter.isNotBlank() }
            val letterCount2 = o2.answers.count { it.currentLetter.isNotBlank() }
            compareValues(
                letterCount1,
                letterCount2,
            )
    }
}
