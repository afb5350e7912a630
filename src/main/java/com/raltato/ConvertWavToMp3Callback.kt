/*
 * Reports the outcome of a WAV-to-MP3 conversion to the factory listener, which gets a path in
 * every case: the MP3 on success, otherwise the original WAV, whether the result is null or
 * conversion fails.
 */
package com.raltato

import android.app.Activity
import android.util.Log
import cafe.adriel.androidaudioconverter.callback.IConvertCallback
import java.io.File

class ConvertWavToMp3Callback(
  val wavFile: File,
  val factory: FlutterCallFactory,
  val activity: Activity
) : IConvertCallback {
  override fun onSuccess(file: File?) {
    if (file != null) {
      factory.listener.convertWavToMp3(file.absolutePath)
    } else {
      factory.listener.convertWavToMp3(
        wavFile.absolutePath
      )
    }
  }

  override fun onFailure(exception: Exception) {
    Log.e("FlutterCallFactory", "convertWavToMp3 failure: ${exception.message}")
    factory.listener.convertWavToMp3(wavFile.absolutePath)
  }
}
