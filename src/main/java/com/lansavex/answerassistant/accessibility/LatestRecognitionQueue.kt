/*
 * Coalesces requests so only one worker runs at a time. Submit either starts the worker by
 * returning the request or parks it as the single waiting item, overwriting the earlier one.
 * Complete hands the worker the next item or marks the queue idle.
 */
package com.lansavex.answerassistant.accessibility

internal class LatestRecognitionQueue<T : Any> {
    private val lock = Any()
    private var latest: T? = null
    private var running: Boolean = false

    fun submit(request: T): T? = synchronized(lock) {
        latest = request
        if (running) {
            null
        } else {
            running = true
            takeLatestLocked()
        }
    }

    fun complete(): T? = synchronized(lock) {
        val nextRequest = takeLatestLocked()
        if (nextRequest == null) {
            // Clearing running under the same lock means a submit arriving after this returns
            // starts a new worker instead of waiting forever.
            running = false
        }
        nextRequest
    }

    fun reset() {
        synchronized(lock) {
            latest = null
            running = false
        }
    }

    private fun takeLatestLocked(): T? {
        val request = latest
        latest = null
        return request
    }
}
