// Stand-in for Google Play services Tasks (com.google.android.gms.tasks): a result that completes
// once; listeners run on the main thread, or on the executor given, as the real ones do.
package com.google.android.gms.tasks

import android.app.Activity
import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor

fun interface OnCompleteListener<T> {
    fun onComplete(task: Task<T>)
}

fun interface OnSuccessListener<T> {
    fun onSuccess(result: T)
}

fun interface OnFailureListener {
    fun onFailure(exception: Exception)
}

class RuntimeExecutionException(cause: Throwable) : RuntimeException(cause)

abstract class Task<T> {
    abstract val isComplete: Boolean
    abstract val isSuccessful: Boolean
    abstract val isCanceled: Boolean
    abstract val result: T
    abstract val exception: Exception?

    abstract fun addOnCompleteListener(executor: Executor, listener: OnCompleteListener<T>): Task<T>

    fun addOnCompleteListener(listener: OnCompleteListener<T>): Task<T> =
        addOnCompleteListener(MAIN_THREAD, listener)

    fun addOnCompleteListener(activity: Activity, listener: OnCompleteListener<T>): Task<T> =
        addOnCompleteListener(MAIN_THREAD, listener)

    fun addOnSuccessListener(listener: OnSuccessListener<T>): Task<T> =
        addOnCompleteListener { if (it.isSuccessful) listener.onSuccess(it.result) }

    fun addOnFailureListener(listener: OnFailureListener): Task<T> =
        addOnCompleteListener { task -> task.exception?.let { listener.onFailure(it) } }

    companion object {
        private val MAIN_THREAD = Executor { Handler(Looper.getMainLooper()).post(it) }
    }
}

/**
 * Makes a Task and completes it, as the real services do when their work is done.
 */
class TaskCompletionSource<T> {
    private val lock = Object()
    private var done = false
    private var value: T? = null
    private var failure: Exception? = null
    private val listeners = mutableListOf<Pair<Executor, OnCompleteListener<T>>>()

    val task: Task<T> = object : Task<T>() {
        override val isComplete: Boolean get() = synchronized(lock) { done }
        override val isSuccessful: Boolean get() = synchronized(lock) { done && failure == null }
        override val isCanceled: Boolean get() = false
        override val exception: Exception? get() = synchronized(lock) { failure }

        @Suppress("UNCHECKED_CAST")
        override val result: T
            get() = synchronized(lock) {
                check(done) { "Task is not yet complete" }
                failure?.let { throw RuntimeExecutionException(it) }
                value as T
            }

        override fun addOnCompleteListener(executor: Executor, listener: OnCompleteListener<T>): Task<T> {
            val runNow = synchronized(lock) {
                if (!done) listeners.add(executor to listener)
                done
            }
            if (runNow) executor.execute { listener.onComplete(this) }
            return this
        }
    }

    fun setResult(result: T) = finish { value = result }

    fun setException(exception: Exception) = finish { failure = exception }

    private fun finish(store: () -> Unit) {
        val waiting = synchronized(lock) {
            check(!done) { "Task is already complete" }
            store()
            done = true
            listeners.toList().also { listeners.clear() }
        }
        waiting.forEach { (executor, listener) -> executor.execute { listener.onComplete(task) } }
    }
}

object Tasks {
    fun <T> forResult(result: T): Task<T> = TaskCompletionSource<T>().apply { setResult(result) }.task

    fun <T> forException(exception: Exception): Task<T> =
        TaskCompletionSource<T>().apply { setException(exception) }.task
}
