/*
 * Keeps a counter under one lock, so work started under one generation can check whether that
 * generation is still current, or run only while it is. Each call to advance makes every earlier
 * value stale.
 */
package com.lansavex.answerassistant.capture

internal class CaptureGenerationGate {
    private val lock = Any()
    private var generation: Long = 0L

    fun current(): Long = synchronized(lock) { generation }

    fun advance(block: (() -> Unit)? = null): Long = synchronized(lock) {
        generation += 1L
        // The block runs under the lock after the increment, so any check against the old value
        // already fails.
        block?.invoke()
        generation
    }

    fun isCurrent(expectedGeneration: Long): Boolean = synchronized(lock) {
        expectedGeneration == generation
    }

    fun runIfCurrent(expectedGeneration: Long, block: () -> Unit): Boolean = synchronized(lock) {
        if (expectedGeneration != generation) {
            false
        } else {
            block()
            true
        }
    }

    fun <T> getIfCurrent(expectedGeneration: Long, block: () -> T): T? = synchronized(lock) {
        if (expectedGeneration != generation) {
            null
        } else {
            block()
        }
    }
}
