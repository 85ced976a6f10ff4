/*
 * Pairs the parsed screen text, used for matching, with the text that becomes its question key.
 */
package com.lansavex.answerassistant.accessibility

data class AccessibilityQuestionScreen(
    val screenText: String,
    val questionKeyText: String
)
