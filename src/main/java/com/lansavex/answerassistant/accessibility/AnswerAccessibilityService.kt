package com.lansavex.answerassistant.accessibility

import android.view.accessibility.AccessibilityEvent

/**
 * Any event type not listed yields its number as text.
 */
private fun Int.toAccessibilityEventName(): String = when (this) {
    AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED -> "TYPE_WINDOW_STATE_CHANGED"
    AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED -> "TYPE_WINDOW_CONTENT_CHANGED"
    AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED -> "TYPE_VIEW_TEXT_CHANGED"
    AccessibilityEvent.TYPE_VIEW_SCROLLED -> "TYPE_VIEW_SCROLLED"
    else -> toString()
}

internal fun shouldApplyAccessibilityRecognitionResult(
    tokenIsCurrent: Boolean,
    resultSequence: Int,
    latestSequence: Int
): Boolean = shouldProcessAccessibilityRecognitionRequest(tokenIsCurrent, resultSequence, latestSequence)

internal fun shouldApplyAccessibilityRecognitionMiss(
    tokenIsCurrent: Boolean,
    resultSequence: Int,
    latestSequence: Int
): Boolean = shouldProcessAccessibilityRecognitionRequest(tokenIsCurrent, resultSequence, latestSequence)

/**
 * A request counts only while its session token is current and no newer request has been numbered
 * since. Results and misses use the same rule.
 */
internal fun shouldProcessAccessibilityRecognitionRequest(
    tokenIsCurrent: Boolean,
    requestSequence: Int,
    latestSequence: Int
): Boolean = tokenIsCurrent && requestSequence == latestSequence
