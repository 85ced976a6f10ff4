/*
 * Records in shared preferences whether an accessibility session was running, so it can be
 * restored later. isActive reads false when nothing was stored, and the restore decision combines
 * this flag with the mode and a gate.
 */
package com.lansavex.answerassistant.recognition

import android.content.Context

class RecognitionSessionStore(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences(
        PREFERENCES_NAME,
        Context.MODE_PRIVATE,
    )

    fun isActive(): Boolean {
        return preferences.getBoolean(KEY_ACCESSIBILITY_SESSION_ACTIVE, false)
    }

    fun setActive(active: Boolean) {
        preferences.edit().putBoolean(KEY_ACCESSIBILITY_SESSION_ACTIVE, active).apply()
    }

    companion object {
        private const val PREFERENCES_NAME = "recognition_settings"
        private const val KEY_ACCESSIBILITY_SESSION_ACTIVE = "accessibility_session_active"
    }
}

fun shouldRestoreAccessibilitySession(
    mode: RecognitionMode,
    sessionWasActive: Boolean,
    gateIsEnabled: Boolean = false,
): Boolean {
    // Restores only when all three hold; for example, OCR_ONLY or an enabled gate never restores.
    return mode.usesAccessibility && sessionWasActive && !gateIsEnabled
}
