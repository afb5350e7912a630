/*
 * Runs the path lookup for a picked URI as a Callable, turning any exception it throws into an
 * INVALID_SOURCE picker error for the hook or recording flow.
 */
package com.raltato

import android.app.Activity
import android.net.Uri
import android.util.Log
import com.raltato.models.FilePickerErrorType
import java.util.concurrent.Callable

class HandleFileResultCallable(
  val uri: Uri,
  val factory: FlutterCallFactory,
  val isResultForHook: Boolean,
  val activity: Activity
) : Callable<Unit> {
  override fun call() {
    try {
      factory.getPathToFileFromFilePicker(uri, isResultForHook, activity)
    } catch (error: Exception) {
      Log.e("FlutterCallFactory", "handleFileResult filePickerUtils exception ${error.message}")
      factory.notifyFilePickerError(isResultForHook, FilePickerErrorType.INVALID_SOURCE)
    }
  }
}
