/*
 * Persists in private SharedPreferences the version code of the update prompt the user last
 * dismissed; 0 is returned when none is stored.
 */
package com.lansavex.answerassistant.update

import android.content.Context
import android.content.SharedPreferences

class UpdatePreferenceStore(context: Context) {
    private val preferences = context.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE)

    fun dismissedVersionCode(): Long = preferences.getLong(KEY_DISMISSED_VERSION_CODE, 0L)

    /**
     * Each call overwrites the one stored code, so only the latest dismissal is kept.
     */
    fun markDismissed(versionCode: Long) {
        preferences.edit()
            .putLong(KEY_DISMISSED_VERSION_CODE, versionCode)
            .apply()
    }

    companion object {
        private const val STORE_NAME = "update_store"
        private const val KEY_DISMISSED_VERSION_CODE = "dismissed_version_code"
    }
}
