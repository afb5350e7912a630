/*
 * Logs a failed project save as an error, using the thrown message.
 */
package com.raltato

import android.util.Log

import io.reactivex.functions.Consumer

object SaveProjectErrorConsumer : Consumer<Throwable> {
    override fun accept(t: Throwable) {
        Log.e("FlutterCallFactory", "save project error: ${t.message}")
    }
}
