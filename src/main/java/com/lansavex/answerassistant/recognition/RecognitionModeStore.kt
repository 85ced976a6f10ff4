/*
 * Saves the chosen recognition mode in private shared preferences as its storage key; get maps a
 * missing or unknown key to the default mode, and set writes asynchronously through apply.
 */
package com.lansavex.answerassistant.recognition

import android.content.Context

class RecognitionModeStore(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences(
        PREFERENCES_NAME,
        Context.MODE_PRIVATE,
    )

    fun get(): RecognitionMode {
        return RecognitionMode.fromStorageKey(preferences.getString(KEY_RECOGNITION_MODE, null))
    }

    fun set(mode: RecognitionMode) {
        preferences.edit().putString(KEY_RECOGNITION_MODE, mode.storageKey).apply()
    }

    companion object {
        /**
         * RecognitionSessionStore uses this same preferences file with a different key.
         */
        private const val PREFERENCES_NAME = "recognition_settings"
        private const val KEY_RECOGNITION_MODE = "recognition_mode"
    }
}
