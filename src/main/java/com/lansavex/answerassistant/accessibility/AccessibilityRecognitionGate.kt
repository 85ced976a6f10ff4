/*
 * Keeps one signed session token shared by the whole process, where a positive value means
 * recognition is on. Starting a session moves the token one past its current magnitude and calls
 * every registered listener with the new value. Disabling flips or lowers the sign so the value
 * stops being current, and enabling after that restarts at 1.
 */
package com.lansavex.answerassistant.accessibility

import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.atomic.AtomicLong

internal object AccessibilityRecognitionGate {
    // Positive values are the active session token; zero or negative means disabled.
    private val activeToken = AtomicLong(0L)
    private val sessionListeners = CopyOnWriteArraySet<(Long) -> Unit>()

    fun enable(): Long {
        return activeToken.updateAndGet { current -> if (current <= 0L) 1L else current }
    }

    fun disable() {
        // Example: 3 becomes -3, and a repeated disable moves -3 to -4.
        activeToken.updateAndGet { current -> if (current <= 0L) current - 1L else -current }
    }

    fun startNewSession(): Long {
        // Starting a session also enables recognition, because the result is always positive: -3
        // gives 4 and 0 gives 1.
        val newToken = activeToken.updateAndGet { current ->
            val magnitude = kotlin.math.abs(current)
            magnitude + 1L
        }
        // Listeners run on the caller's thread after the token is already set.
        sessionListeners.forEach { listener -> listener(newToken) }
        return newToken
    }

    fun isEnabled(): Boolean = activeToken.get() > 0L

    fun currentToken(): Long? = activeToken.get().takeIf { it > 0L }

    fun isCurrent(token: Long): Boolean = activeToken.get() == token

    fun registerSessionListener(listener: (Long) -> Unit) {
        sessionListeners.add(listener)
        // A listener added during an active session is called at once with its token.
        currentToken()?.let(listener)
    }

    fun unregisterSessionListener(listener: (Long) -> Unit) {
        sessionListeners.remove(listener)
    }
}
