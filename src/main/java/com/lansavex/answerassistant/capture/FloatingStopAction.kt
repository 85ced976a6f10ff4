/*
 * Kinds of stop request; only FULL_STOP triggers the resets in the stop-policy functions.
 */
package com.lansavex.answerassistant.capture

enum class FloatingStopAction {
    FULL_STOP,
    OCR_ONLY_STOP,
    SERVICE_DESTROY,
}
