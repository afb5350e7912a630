/*
 * Handles the outcome of converting a picked file to WAV. On success the WAV is loaded into the
 * player and temp storage, then its waveform is computed and the listener gets the path and
 * waveform data; a failed conversion or waveform error reaches the listener's onFailure.
 */
package com.raltato

import android.util.Log
import cafe.adriel.androidaudioconverter.callback.IConvertCallback
import com.raltato.ui.ConvertFileToWavListener
import java.io.File

class ConvertFileToWavCallback(
    val factory: FlutterCallFactory,
    val listener: ConvertFileToWavListener
    ) : IConvertCallback {
    override fun onSuccess(convertedFile: File) {
        factory.audio.player.loadExternalAudio(convertedFile.absolutePath)
        factory.audio.tempStorage.loadExternalFile(convertedFile)

        try {
            // Waveform errors that are not Exception instances are wrapped, because the listener's
            // onFailure accepts only an Exception.
            factory.audio.waveformCalculator.getWaveformData(
                convertedFile,
                factory.audio.waveformViewHeight,
                factory.pickedFileChannelCount
            ).subscribe({ waveFormResult ->
                listener.onSuccess(convertedFile.absolutePath, waveFormResult)
            }, { error -> listener.onFailure(error as? Exception ?: Exception(error)) })
        } catch (error: Exception) {
            // Catches exceptions thrown synchronously by getWaveformData or subscribe.
            listener.onFailure(error)
        }
    }

    override fun onFailure(error: Exception) {
        Log.e("FlutterCallFactory", "convertFileToWav, failed to convert file. Reason: ${error.message}")
        listener.onFailure(error)
    }
}
