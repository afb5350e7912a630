// Replacement for TarsosDSP's Android factory (be.tarsos.dsp.io.android), which the served core
// lacks: a dispatcher over 16-bit mono little-endian samples read from the device's microphone.
package be.tarsos.dsp.io.android

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import be.tarsos.dsp.AudioDispatcher
import be.tarsos.dsp.io.TarsosDSPAudioFormat
import be.tarsos.dsp.io.TarsosDSPAudioInputStream

object AudioDispatcherFactory {
    @JvmStatic
    fun fromDefaultMicrophone(sampleRate: Int, audioBufferSize: Int, bufferOverlap: Int): AudioDispatcher {
        val minBufferSize = AudioRecord.getMinBufferSize(
            sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT
        )
        // Where the minimum exceeds audioBufferSize * 2 bytes, this stub enlarges the record
        // buffer to that minimum, unlike TarsosDSP, which throws IllegalArgumentException.
        val audioRecord = AudioRecord(
            MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT, maxOf(minBufferSize, audioBufferSize * 2)
        )
        val format = TarsosDSPAudioFormat(sampleRate.toFloat(), 16, 1, true, false)
        audioRecord.startRecording()
        return AudioDispatcher(MicrophoneStream(audioRecord, format), audioBufferSize, bufferOverlap)
    }

    private class MicrophoneStream(
        private val audioRecord: AudioRecord,
        private val format: TarsosDSPAudioFormat
    ) : TarsosDSPAudioInputStream {
        override fun read(b: ByteArray, off: Int, len: Int): Int = audioRecord.read(b, off, len)

        override fun skip(bytesToSkip: Long): Long = throw UnsupportedOperationException("Can not skip in audio stream")

        override fun close() {
            audioRecord.stop()
            audioRecord.release()
        }

        override fun getFormat() = format

        override fun getFrameLength(): Long = -1
    }
}
