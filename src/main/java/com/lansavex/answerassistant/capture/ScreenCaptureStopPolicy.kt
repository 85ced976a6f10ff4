/*
 * Decides which teardown steps a stop request performs: recognition reset, accessibility session
 * clearing and accessibility gate disabling happen only for FULL_STOP, while OCR_ONLY_STOP and
 * SERVICE_DESTROY skip all three.
 */
package com.lansavex.answerassistant.capture

internal fun shouldResetRecognitionStateForStopAction(action: FloatingStopAction): Boolean =
    action == FloatingStopAction.FULL_STOP

internal fun shouldClearAccessibilitySessionForStopAction(action: FloatingStopAction): Boolean =
    action == FloatingStopAction.FULL_STOP

internal fun shouldDisableAccessibilityGateForStopAction(action: FloatingStopAction): Boolean =
    action == FloatingStopAction.FULL_STOP
