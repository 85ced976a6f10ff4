/*
 * Keeps a question-bank version counter and a user-cleared flag in private SharedPreferences. Each
 * mark method adds one to the version and returns the new value. Importing resets the flag and
 * clearing by the user sets it.
 */
package com.lansavex.answerassistant.data

import android.content.Context
import android.content.SharedPreferences

class QuestionBankVersionStore(context: Context) {
    private val preferences: SharedPreferences = context.applicationContext.getSharedPreferences(
        PREFERENCES_NAME,
        Context.MODE_PRIVATE,
    )

    fun currentVersion(): Long = preferences.getLong(KEY_VERSION, 0L)

    fun wasClearedByUser(): Boolean = preferences.getBoolean(KEY_USER_CLEARED, false)

    fun markChanged(): Long {
        val nextVersion = currentVersion() + 1L
        preferences.edit().putLong(KEY_VERSION, nextVersion).apply()
        return nextVersion
    }

    fun markImported(): Long {
        val nextVersion = currentVersion() + 1L
        preferences.edit()
            .putLong(KEY_VERSION, nextVersion)
            .putBoolean(KEY_USER_CLEARED, false)
            .apply()
        return nextVersion
    }

    fun markClearedByUser(): Long {
        val nextVersion = currentVersion() + 1L
        preferences.edit()
            .putLong(KEY_VERSION, nextVersion)
            .putBoolean(KEY_USER_CLEARED, true)
            .apply()
        return nextVersion
    }

    companion object {
        private const val PREFERENCES_NAME = "question_bank_state"
        private const val KEY_VERSION = "question_bank_version"
        private const val KEY_USER_CLEARED = "question_bank_user_cleared"
    }
}

/**
 * Seeds defaults only for an empty bank the user did not empty on purpose: a count of 0 with the
 * flag unset gives true, and a count of 0 after markClearedByUser gives false.
 */
internal fun shouldSeedDefaultQuestionBank(
    questionCount: Int,
    userClearedQuestionBank: Boolean,
): Boolean = questionCount == 0 && !userClearedQuestionBank
