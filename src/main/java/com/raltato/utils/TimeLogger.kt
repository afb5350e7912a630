/*
 * Times a block in wall-clock milliseconds and logs the elapsed time with its tag; nothing is
 * logged if the block throws.
 */
package com.raltato.utils

import android.util.Log
import java.util.Date

object TimeLogger {
    fun perform(tag: String, function: () -> Unit) {
        val date = Date()
        function.invoke()
        Log.d("TimeLogger", "[$tag]\t ${Date().time - date.time} ms")
    }
}
