/*
 * Records microphone audio on a background thread into AudioStorage, starting at a cursor
 * position, keeps a growing in-memory copy of the samples, and reports a dB level for each chunk
 * to a Listener. start saves the track ID, stops and joins any previous thread, then launches a
 * new one; stop interrupts the thread and waits for it. The thread prepares storage at the
 * cursor's sample offset and loops without reading until the latency has passed. It then reads
 * SAMPLES_UPDATE-sized chunks into the buffer and storage until interrupted or a read fails, and
 * finally closes storage and the recorder.
 */
package com.raltato.audio.recording

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import com.raltato.audio.AudioStorage
import com.raltato.constants.DEFAULT_LATENCY
import com.raltato.constants.DEFAULT_SAMPLE_RATE
import com.raltato.constants.SAMPLES_UPDATE
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.ShortBuffer

class AudioRecorder(
    private val listener: Listener,
    private val audioStorage: AudioStorage
) {
    /**
     * Milliseconds after recording starts during which no samples are read; shouldShiftBackward
     * compares it with elapsed wall-clock time.
     */
    var latency = DEFAULT_LATENCY.toDouble()
    private var trackId: Int? = null
    private var recordThread: Thread? = null
    private var waveformCalculator: WaveformCalculator = WaveformCalculator(false)
    /**
     * Assigned only inside the recording thread; decodedSamples is a little-endian short view over
     * decodedBytes, and allocateMoreSpace replaces the two together.
     */
    lateinit var decodedBytes: ByteBuffer
    lateinit var decodedSamples: ShortBuffer

    interface Listener {
        fun onDbUpdate(dB: Double)
    }

    fun start(trackId: Int, cursorPosition: Double) {
        this.trackId = trackId
        // The old thread is stopped and awaited, so its finally block closes storage before the
        // new thread prepares it.
        stop()
        // Milliseconds become samples at 44 per millisecond; for example, 1500.0 becomes 66000.
        performRecording((cursorPosition * 44).toInt())
    }

    fun stop() {
        recordThread?.interrupt()
        recordThread?.join()
        recordThread = null
    }

    private fun performRecording(cursorPositionInSamples: Int) {
        recordThread = Thread({
            var audioRecord: AudioRecord? = null
            try {
                // trackId is read on the new thread, so start must set it before launching.
                audioStorage.prepareFile(trackId!!, cursorPositionInSamples)
                audioRecord = AudioRecord(
                    MediaRecorder.AudioSource.MIC,
                    DEFAULT_SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    bufferSize
                )
                // room for 20 seconds of 16-bit samples at 44100 Hz
                decodedBytes = ByteBuffer.allocate(
                    20 * DEFAULT_SAMPLE_RATE * 2
                )
                decodedBytes.order(ByteOrder.LITTLE_ENDIAN)
                decodedSamples = decodedBytes.asShortBuffer()
                audioRecord.startRecording()
                val startTimeMillis = System.currentTimeMillis()
                var readSize: Int
                while (!Thread.currentThread().isInterrupted) {
                    if (shouldShiftBackward(startTimeMillis)) {
                        continue
                    }
                    allocateMoreSpace()
                    val buffer = ShortArray(SAMPLES_UPDATE)
                    readSize = audioRecord.read(buffer, 0, buffer.size)
                    decodedSamples.put(buffer)
                    // A zero or negative result, which is an AudioRecord error code, ends the loop
                    // before that chunk reaches storage or the listener.
                    if (readSize <= 0) {
                        break
                    }
                    audioStorage.write(buffer)
                    updateAudioInfo(buffer)
                }
            } catch (e: IllegalStateException) {
                e.printStackTrace()
            } finally {
                audioStorage.close()
                // stop throws on a recorder that never initialized, which must still be released.
                if (audioRecord?.state == AudioRecord.STATE_INITIALIZED) audioRecord.stop()
                audioRecord?.release()
            }
        }, RECORD_THREAD_NAME)
        recordThread?.start()
    }

    /**
     * With a latency of 150, this stays true for the first 150 ms, and the loop spins without
     * reading.
     */
    private fun shouldShiftBackward(startTimeMillis: Long) =
        System.currentTimeMillis() - startTimeMillis < latency

    private fun updateAudioInfo(buffer: ShortArray) {
        listener.onDbUpdate(waveformCalculator.getDb(buffer))
    }

    /**
     * The initial 1,764,000 bytes hold 882,000 samples, or 20 s; each growth adds 882,000 bytes,
     * which is 441,000 samples or 10 s. rewind lets put copy the whole old buffer, and the short
     * view's position is restored afterwards.
     */
    private fun allocateMoreSpace() {
        // allocate more space if needed
        if (decodedSamples.remaining() < SAMPLES_UPDATE) {
            val newBytes = ByteBuffer.allocate(
                decodedBytes.capacity() + 882000
            )
            val cursorPosition = decodedSamples.position()
            decodedBytes.rewind()
            newBytes.put(decodedBytes)
            decodedBytes = newBytes
            decodedBytes.order(ByteOrder.LITTLE_ENDIAN)
            decodedBytes.rewind()
            decodedSamples = decodedBytes.asShortBuffer()
            decodedSamples.position(cursorPosition)
        }
    }

    /**
     * getMinBufferSize returns a negative error code for an unsupported configuration; throwing
     * here stops AudioRecord from being built with a bad size.
     */
    private val bufferSize: Int
        get() {
            val minBufferSize =
                AudioRecord.getMinBufferSize(
                    DEFAULT_SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT
                )
            if (minBufferSize <= 0) {
                throw IllegalStateException("Unable to initialize AudioRecord")
            }
            return minBufferSize
        }

    companion object {
        const val RECORD_THREAD_NAME = "Record Thread"
    }
}
