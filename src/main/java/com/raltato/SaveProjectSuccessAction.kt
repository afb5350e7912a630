/*
 * Logs a successful project save at info level when the action runs.
 */
package com.raltato

import android.util.Log

import io.reactivex.functions.Action

object SaveProjectSuccessAction : Action {
    override fun run() {
        Log.i("FlutterCallFactory", "save project success")
    }
}
