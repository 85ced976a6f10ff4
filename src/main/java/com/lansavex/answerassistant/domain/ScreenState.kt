/*
 * Possible results of classifyScreenState; OTHER is returned when no rule matches.
 */
package com.lansavex.answerassistant.domain

enum class ScreenState {
    QUESTION,
    ANSWER_ANALYSIS,
    ANSWER_CARD,
    OTHER,
}
