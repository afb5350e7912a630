/*
 * Decides how to handle a path resolved from the file picker. A null path becomes an
 * INVALID_SOURCE error and audio failing isAudioValid an INVALID_AUDIO error; WAV paths go
 * straight on, and other formats are converted to WAV first. In each branch, isResultForHook on
 * the owning PathToFileFunction chooses between the library-import hook and the recording flow.
 */
package com.raltato

import android.util.Log
import com.raltato.models.FilePickerErrorType
import com.raltato.models.RxOptionalResult
import com.raltato.ui.ConvertFileToWavListener
import com.raltato.utils.WAV_EXTENSION
import com.raltato.utils.subscribeInFlutterCallFactory
import java.io.File
import java.util.concurrent.Callable

class PathToFileCallable(
  val function: PathToFileFunction,
  val path: RxOptionalResult<String?>
) : Callable<Unit> {
  override fun call() {
    if (path.value != null) {
      if (!function.factory.isAudioValid(path.value!!)) {
        function.factory.notifyFilePickerError(
          function.isResultForHook,
          FilePickerErrorType.INVALID_AUDIO
        )
      } else if (path.value!!.endsWith(WAV_EXTENSION)) {
        if (function.isResultForHook) {
          function.factory.listener.getFileHookForLibraryImports(path.value!!)
        } else {
          // In the recording flow, the file is loaded into the player and temp storage only once
          // its waveform is computed; a waveform failure sends null to getFilePathForRecording
          // instead of raising a picker error.
          function.factory.calculateWaveForm(path.value!!)
            .subscribeInFlutterCallFactory(function.factory.disposable, {
              function.factory.audio.player.loadExternalAudio(path.value!!)
              function.factory.audio.tempStorage.loadExternalFile(File(path.value!!))

              function.factory.listener.getFilePathForRecording(it)
            }, {
              Log.e("FlutterCallFactory", "handleFileResult, audio.waveformCalculator ${it.message}")
              function.factory.listener.getFilePathForRecording(null)
            })
        }
      } else {
        // On success the hook receives the converted file's path, while the recording flow
        // receives only the waveform data.
        val convertFileListener = object : ConvertFileToWavListener {
          override fun onSuccess(s: String?, list: List<Int>?) {
            if (function.isResultForHook) {
              function.factory.listener.getFileHookForLibraryImports(s)
            } else {
              function.factory.listener.getFilePathForRecording(list)
            }
          }

          override fun onFailure(exception: Exception) {
            Log.e("FlutterCallFactory", "handleFileResult, convertFileToWav ${exception.message}")
            function.factory.notifyFilePickerError(
              function.isResultForHook,
              FilePickerErrorType.INVALID_AUDIO
            )
          }
        }

        function.factory.convertFileToWav(
          function.activity, File(path.value!!),
          convertFileListener
        )
      }
    } else {
      function.factory.notifyFilePickerError(
        function.isResultForHook,
        FilePickerErrorType.INVALID_SOURCE
      )
    }
  }
}
