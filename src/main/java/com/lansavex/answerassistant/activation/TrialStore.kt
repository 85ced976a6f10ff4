/*
 * Tracks trial usage and an activation flag through injected getter and setter lambdas, so the
 * counting rules run without depending on Android storage. fromSharedPreferences wires those
 * lambdas to one private preferences file. The set of counted question keys lives only in memory
 * and starts empty with each instance, while the stored count does not reset.
 */
package com.lansavex.answerassistant.activation

import android.content.Context

/**
 * 试用次数管理
 *
 * 未激活时最多可答 TRIAL_LIMIT 题，激活后无限制。
 * 同一题目在本实例内只计数一次。
 */
class TrialStore(
    private val getAnsweredCount: () -> Int,
    private val setAnsweredCount: (Int) -> Unit,
    private val isActivatedProvider: () -> Boolean,
    private val setActivatedFlag: (Boolean) -> Unit
) {

    private val countedQuestionKeys = mutableSetOf<String>()

    /**
     * Activation overrides the count: once activated, both trial checks return false whatever the
     * count is.
     */
    fun isTrialAvailable(): Boolean = !isActivatedProvider() && getAnsweredCount() < TRIAL_LIMIT

    fun isTrialExpired(): Boolean = !isActivatedProvider() && getAnsweredCount() >= TRIAL_LIMIT

    fun isActivated(): Boolean = isActivatedProvider()

    /**
     * The result is clamped at zero, so a count of 12 gives 0 rather than -2, and activation is
     * ignored.
     */
    fun remainingAnswers(): Int = (TRIAL_LIMIT - getAnsweredCount()).coerceAtLeast(0)

    fun incrementAnsweredCount() {
        // The count goes up even when the app is activated or past the limit; callers decide
        // whether to count.
        setAnsweredCount(getAnsweredCount() + 1)
    }

    fun incrementIfNewQuestion(questionKey: String?) {
        // A null key is always counted, and a repeated key is skipped because add returns false
        // when the key is already present.
        if (questionKey != null && !countedQuestionKeys.add(questionKey)) return
        incrementAnsweredCount()
    }

    fun activate() {
        setActivatedFlag(true)
    }

    companion object {
        private const val PREFS_NAME = "trial_store"
        private const val KEY_ANSWERED_COUNT = "answered_count"
        private const val KEY_IS_ACTIVATED = "is_activated"

        const val TRIAL_LIMIT = 10

        fun fromSharedPreferences(context: Context): TrialStore {
            val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            return TrialStore(
                getAnsweredCount = { prefs.getInt(KEY_ANSWERED_COUNT, 0) },
                setAnsweredCount = { prefs.edit().putInt(KEY_ANSWERED_COUNT, it).apply() },
                isActivatedProvider = { prefs.getBoolean(KEY_IS_ACTIVATED, false) },
                setActivatedFlag = { prefs.edit().putBoolean(KEY_IS_ACTIVATED, it).apply() }
            )
        }
    }
}
