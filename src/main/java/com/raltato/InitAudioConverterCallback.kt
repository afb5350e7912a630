/*
 * Logs whether loading the audio converter succeeded or failed; neither outcome is passed on.
 */
package com.raltato

import android.util.Log
import cafe.adriel.androidaudioconverter.callback.ILoadCallback

class InitAudioConverterCallback : ILoadCallback {
  override fun onSuccess() {
    Log.i("FlutterCallFactory", "initAudioConverter success")
  }

  override fun onFailure(error: Exception) {
    Log.e("FlutterCallFactory", "initAudioConverter failure: ${error.message}")
  }
}
