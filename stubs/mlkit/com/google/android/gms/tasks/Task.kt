// Stand-in for Google Play services' Task, which is not served here: only the members that the
// app's MlKitOcrEngine calls. Listeners run on the thread that completes the task.
package com.google.android.gms.tasks

fun interface OnCompleteListener<TResult> {
    fun onComplete(task: Task<TResult>)
}

class Task<TResult> internal constructor() {
    private val lock = Any()
    private val listeners = mutableListOf<OnCompleteListener<TResult>>()
    private var complete = false
    private var value: TResult? = null

    var exception: Exception? = null
        private set

    val isCanceled: Boolean = false

    val isSuccessful: Boolean
        get() = synchronized(lock) { complete && exception == null }

    @Suppress("UNCHECKED_CAST")
    val result: TResult
        get() = synchronized(lock) {
            check(complete) { "Task is not yet complete" }
            exception?.let { throw IllegalStateException(it) }
            value as TResult
        }

    fun addOnCompleteListener(listener: OnCompleteListener<TResult>): Task<TResult> {
        val runNow = synchronized(lock) { complete.also { if (!it) listeners += listener } }
        if (runNow) listener.onComplete(this)
        return this
    }

    internal fun finish(result: TResult?, error: Exception?) {
        val waiting = synchronized(lock) {
            value = result
            exception = error
            complete = true
            listeners.toList().also { listeners.clear() }
        }
        waiting.forEach { it.onComplete(this) }
    }
}
