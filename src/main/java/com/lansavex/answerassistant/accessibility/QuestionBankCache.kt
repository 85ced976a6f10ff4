/*
 * Caches the loaded question list with a version number and reloads only when versionProvider
 * reports a different value. Matching versions return through a fast path with no lock. On a
 * mismatch, callers take a mutex in turn, and the first one loads and stores while later ones
 * reuse its result.
 */
package com.lansavex.answerassistant.accessibility

import com.lansavex.answerassistant.domain.Question
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class QuestionBankCache(
    private val versionProvider: () -> Long = { 0L },
    private val loader: suspend () -> List<Question>
) {
    private val mutex = Mutex()
    @Volatile
    private var cachedQuestions: CachedQuestions? = null

    suspend fun get(): List<Question> {
        val expectedVersion = versionProvider()
        cachedQuestions?.let { cached ->
            if (cached.version == expectedVersion) return cached.questions
        }

        return mutex.withLock {
            // Re-check under the lock so concurrent callers load only once per version.
            val currentVersion = versionProvider()
            cachedQuestions?.let { cached ->
                if (cached.version == currentVersion) return cached.questions
            }

            val questions = loader()
            // The version read inside the lock is stored, so if the version changes while loading,
            // the next get() reloads.
            cachedQuestions = CachedQuestions(currentVersion, questions)
            questions
        }
    }

    fun clear() {
        // The next get() reloads even if the version has not changed.
        cachedQuestions = null
    }

    private data class CachedQuestions(
        val version: Long,
        val questions: List<Question>
    )
}
