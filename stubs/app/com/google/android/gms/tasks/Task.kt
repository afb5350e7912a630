// Stand-in for Google Play services (com.google.android.gms.tasks), a sign-in service that is not
// rebuilt here: a task that is already complete when it is handed out.
package com.google.android.gms.tasks

fun interface OnSuccessListener<T> {
    fun onSuccess(result: T)
}

fun interface OnFailureListener {
    fun onFailure(exception: Exception)
}

class Task<T> private constructor(private val result: T?, private val exception: Exception?) {

    fun addOnSuccessListener(listener: OnSuccessListener<T>) = apply {
        @Suppress("UNCHECKED_CAST")
        if (exception == null) listener.onSuccess(result as T)
    }

    fun addOnFailureListener(listener: OnFailureListener) = apply {
        exception?.let { listener.onFailure(it) }
    }

    companion object {
        fun <T> forResult(result: T) = Task(result, null)
        fun <T> forException(exception: Exception) = Task<T>(null, exception)
    }
}
