// Stand-in for play-services-tasks' Task (com.google.android.gms:play-services-tasks is not on the classpath).
// A task that is already finished: each listener added gets the result or the failure at once. Used by the
// Firebase Messaging, Drive authorization and ML Kit stand-ins.
package com.google.android.gms.tasks

fun interface OnSuccessListener<TResult> {
    fun onSuccess(result: TResult)
}

fun interface OnFailureListener {
    fun onFailure(e: Exception)
}

class Task<TResult> private constructor(
    private val result: Result<TResult>,
) {
    fun addOnSuccessListener(listener: OnSuccessListener<TResult>): Task<TResult> {
        result.onSuccess { listener.onSuccess(it) }
        return this
    }

    fun addOnFailureListener(listener: OnFailureListener): Task<TResult> {
        result.onFailure { listener.onFailure(it as? Exception ?: RuntimeException(it)) }
        return this
    }

    companion object {
        /** Runs [work] now; its value or its exception becomes the task's outcome. */
        fun <TResult> of(work: () -> TResult): Task<TResult> = Task(
            try {
                Result.success(work())
            } catch (e: Exception) {
                Result.failure(e)
            },
        )
    }
}
