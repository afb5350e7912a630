/*
 * Turns raw 16-bit PCM audio into loudness values between 0 and 1 and scales them into bar
 * heights. getWaveformData reads a whole file, cuts it into segments of a fiftieth of a second,
 * and passes each segment through getDb. getDb maps the mean absolute amplitude of 882 samples
 * onto a 40 dB window. When isFromFile is false, quiet results become small random values.
 */
package com.raltato.audio.recording

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.ShortBuffer
import java.util.Arrays
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.min
import org.apache.commons.io.IOUtils

class WaveformCalculator(private val isFromFile: Boolean) {

    /**
     * Example: a mean amplitude of 3276.7 is -20 dB, which shifts to 20 and divides by 40 to give
     * 0.5; an all-zero block gives log10(0) = -Infinity, which is clamped to 0.
     */
    fun getDb(data: ShortArray): Double {
        return getCalculatedDb(
            20 * log10(
                data.getAveragedAudioData() / AMPLITUDE_DIVIDER
            )
        )
    }

    private fun getCalculatedDb(db: Double): Double {
        var movedDb = db + DB_RANGE
        movedDb = if (movedDb < 0) 0.0 else movedDb
        movedDb /= DB_RANGE

        return if (!isFromFile) {
            getAboveZeroValue(movedDb)
        } else {
            movedDb
        }
    }

    private fun getAboveZeroValue(movedDb: Double): Double {
        // Any value under 0.03, silence included, becomes a random number in [0.02, 0.03), so live
        // bars never fall to zero.
        return if (movedDb < ABOVE_ZERO_MAX_VALUE) {
            ABOVE_ZERO_MIN_VALUE + Math.random() * (ABOVE_ZERO_MAX_VALUE - ABOVE_ZERO_MIN_VALUE)
        } else {
            movedDb
        }
    }

    private fun ShortArray.getAveragedAudioData(): Double {
        // Samples per painted bar.
        val size = CORRECTED_AUDIO_SAMPLE_RATE / PAINTED_BARS
        var output = 0.0
        // Reads only the first 882 samples (44100 / 50), whatever the array length.
        for (i in 0 until size) {
            output += abs(this[i].toDouble())
        }
        output /= size
        return output
    }

    fun getWaveformData(file: File, height: Int, pickedFileChannelCount: Int): Single<List<Int>> {
        val samples = computeWaveform(file, pickedFileChannelCount, height)
        // fromCallable is lazy, so the file is read only when the result is subscribed to, on the
        // computation scheduler, and the list is delivered on the main thread.
        return samples.subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
    }

    private fun computeWaveform(
        file: File,
        pickedFileChannelCount: Int,
        height: Int
    ): Single<List<Int>> {
        return Single.fromCallable {
            val output: MutableList<Int> = ArrayList()
            try {
                val audioSamples = getAudioSample(file)
                // Example: 441000 mono samples are 10 s, which gives 500 values of 882 samples
                // each; stereo doubles the segment to 1764 interleaved samples. Fewer than 882
                // frames gives 0 values and an empty list.
                val valuesCount =
                    floor(
                        (audioSamples.size / pickedFileChannelCount).toDouble() / CORRECTED_AUDIO_SAMPLE_RATE * PAINTED_BARS
                    ).toInt()
                for (movedDbValueIndex in 0 until valuesCount) {
                    val exactSegmentSize = audioSamples.size / valuesCount
                    val movedDbValue = getDb(
                        Arrays.copyOfRange(
                            audioSamples,
                            movedDbValueIndex * exactSegmentSize,
                            min(
                                (movedDbValueIndex + 1) * exactSegmentSize,
                                audioSamples.size
                            )
                        )
                    )
                    // The first value is forced to 0, so the waveform starts from the baseline.
                    output.add(if (movedDbValueIndex > 0) (movedDbValue * height).toInt() else 0)
                }
            } catch (e: IOException) {
                // A read failure is only logged, and the empty list is still returned.
                e.printStackTrace()
            }
            output
        }
    }

    @Throws(IOException::class)
    private fun getAudioSample(file: File): ShortArray {
        val inputStream = file.inputStream()
        val copy = try {
            IOUtils.toByteArray(inputStream)
        } finally {
            inputStream.close()
        }
        // Bytes are read as little-endian 16-bit samples; an odd trailing byte is dropped.
        val buf: ShortBuffer =
            ByteBuffer.wrap(copy).order(ByteOrder.LITTLE_ENDIAN)
                .asShortBuffer()
        val data = ShortArray(buf.limit())
        buf.get(data)
        return data
    }

    companion object {
        const val PAINTED_BARS = 50
        const val CORRECTED_AUDIO_SAMPLE_RATE = 44100
        const val ABOVE_ZERO_MIN_VALUE = 0.02
        const val ABOVE_ZERO_MAX_VALUE = 0.03
        const val AMPLITUDE_DIVIDER = 32767
        const val DB_RANGE = 40
    }
}
