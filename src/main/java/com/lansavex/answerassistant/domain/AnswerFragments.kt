package com.lansavex.answerassistant.domain

// All substrings of the answer, longest first (at most 12 chars, at least 4).
internal fun answerFragments(answer: String): Sequence<String> =
    sequence {
        // For a 5-char answer this yields one 5-char fragment, then two 4-char ones; answers under
        // 4 chars yield none.
        val maxLength = minOf(answer.length, 12)
        for (length in maxLength downTo 4) {
            for (start in 0..(answer.length - length)) {
                yield(answer.substring(start, start + length))
            }
        }
    }
