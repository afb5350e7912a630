/*
 * Forwards each decibel reading from the recorder to Flutter as an "onDbUpdate" call, posted on
 * the UI thread.
 */
package com.raltato

import android.app.Activity
import com.raltato.audio.recording.AudioRecorder
import io.flutter.plugin.common.MethodChannel

class AudioRecorderListener(
  val activity: Activity,
  val methodChannel: MethodChannel
) : AudioRecorder.Listener {
  override fun onDbUpdate(dB: Double) {
    activity.runOnUiThread {
      methodChannel.invokeMethod("onDbUpdate", dB)
    }
  }
}
