/*
 * One recognition outcome; complete is true only when answers matched.
 */
package com.lansavex.answerassistant.accessibility

internal data class AccessibilityRecognitionResult(
    val stage: String,
    val screenText: String,
    val displayText: String,
    val questionKey: String,
    val complete: Boolean
)
