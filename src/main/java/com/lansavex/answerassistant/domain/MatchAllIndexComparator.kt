/*
 * Orders pairs by their Int first component, ascending, ignoring the second.
 */
package com.lansavex.answerassistant.domain

private class MatchAllIndexComparator : Comparator<Pair<Int, *>> {
    override fun compare(o1: Pair<Int, *>, o2: Pair<Int, *>): Int =
        compareValues(o1.first, o2.first)
}
