/*
 * Chains cleanup coroutines so that each newly launched block starts only after the previous job,
 * if it has not completed, finishes. Only the latest job is remembered, so each call waits on just
 * its direct predecessor.
 */
package com.lansavex.answerassistant.capture

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class CleanupJobCoordinator {
    private val lock = Any()
    private var pendingJob: Job? = null

    fun launchOrJoinExisting(
        scope: CoroutineScope,
        block: suspend () -> Unit,
    ): Job = synchronized(lock) {
        val previousJob = pendingJob?.takeIf { !it.isCompleted }
        // The new job waits for the still running previous one before running its own block.
        val job = scope.launch(start = CoroutineStart.LAZY) {
            previousJob?.join()
            block()
        }
        pendingJob = job
        job.invokeOnCompletion {
            synchronized(lock) {
                // A newer job may already have replaced this one, and clearing that one would let
                // the next call skip waiting for it.
                if (pendingJob === job) {
                    pendingJob = null
                }
            }
        }
        // The job starts only once pendingJob and its completion handler are in place, while the
        // lock is still held.
        job.start()
        job
    }
}
