/*
 * Mixes the two voice tracks from AudioStorage and an optional external PCM track into one 16-bit
 * little-endian file, tmp_mix.pcm at the external storage root, and returns that file through a
 * Single. All three sources load fully into memory, and each output sample is the scaled sum of
 * the inputs, clipped to the 16-bit range. When externalAudioChannelCount is 2, each voice sample
 * is repeated for both channels. The work runs only on subscription, on the scheduler the caller
 * picks.
 */
package com.raltato.audio.mixdown

import android.os.Environment
import com.raltato.audio.AudioStorage
import io.reactivex.Single
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.apache.commons.io.IOUtils

class TrackMixer(private val audioStorage: AudioStorage) {

    /**
     * Voice sample counts are multiplied by externalAudioChannelCount to give their length in
     * output samples; only a value of 2 turns on sample repetition.
     */
    fun mixTracks(externalAudioChannelCount: Int): Single<File> {
        return Single.fromCallable {
            val mergedFile = getTempFile()

            // Append is false, so any earlier mix in the file is overwritten.
            val mergedOutputStream = BufferedOutputStream(FileOutputStream(mergedFile, false))

            val firstChannel = try {
                // The array is sized from the byte length, so read fills at most its first half. A
                // missing file yields an empty track of length 0.
                val firstTrackSample = ShortArray(audioStorage.getSamplesNum(0).toInt())
                Pair(firstTrackSample, audioStorage.read(0, firstTrackSample) * externalAudioChannelCount)
            } catch(e: FileNotFoundException) {
                Pair(shortArrayOf(), 0)
            }

            val secondChannel = try {
                val secondTrackSample = ShortArray(audioStorage.getSamplesNum(1).toInt())
                Pair(secondTrackSample, audioStorage.read(1, secondTrackSample) * externalAudioChannelCount)
            } catch(e: Exception) {
                Pair(shortArrayOf(), 0)
            }

            val externalTrackSample = if (audioStorage.externalTrackFile != null) {
                getAudioSample(audioStorage.externalTrackFile as File)
            } else {
                shortArrayOf()
            }

            // Output length is the longest source measured in output samples. For example, 800
            // voice samples with a stereo external track of 2000 shorts gives max(1600, 2000) =
            // 2000.
            val audioTrackToMerge = ShortArray(maxOf(firstChannel.second, maxOf(secondChannel.second, externalTrackSample.size)))

            var trackAudioIndex = 0


            audioTrackToMerge.indices.forEach {index ->
                val firstChannelSample = if (index < firstChannel.first.size) {
                    firstChannel.first[trackAudioIndex] / MIX_DIVIDER
                } else {
                    0f
                }

                val secondChannelSample = if (index < secondChannel.first.size) {
                    secondChannel.first[trackAudioIndex] / MIX_DIVIDER
                } else {
                    0f
                }

                val externalChannelSample = if (index < externalTrackSample.size) {
                    externalTrackSample[index] / MIX_DIVIDER
                } else {
                    0f
                }

                // Example: voice samples of 20000 and 20000 with external 0 give 0.6104 + 0.6104 =
                // 1.2207. Times 0.8 that is 0.9766, which is written back as 32000.
                var newSample = (firstChannelSample + secondChannelSample + externalChannelSample) * 0.8f

                //Hard clipping if the result was over or under the limit
                if (newSample > 1.0f) {
                    newSample = 1.0f
                }
                if (newSample < -1.0f) {
                    newSample = -1.0f
                }

                // 1.0 scales to 32768, one past the largest 16-bit sample, so it is written as 32767.
                val sampleToInsert = minOf((newSample * MIX_DIVIDER).toInt(), Short.MAX_VALUE.toInt()).toShort()
                val byteBuffer = ByteBuffer.allocate(Short.SIZE_BYTES)
                byteBuffer.order(ByteOrder.LITTLE_ENDIAN)
                byteBuffer.putShort(sampleToInsert)
                mergedOutputStream.write(byteBuffer.array(), 0, byteBuffer.limit())

                // In stereo the voice indices read run 0, 0, 1, 1, 2, 2, ...
                trackAudioIndex++
                //With a stereo external track, voice samples advance only every second output sample
                if (externalAudioChannelCount == 2 && index % 2 == 0) {
                    trackAudioIndex--
                }
            }

            mergedOutputStream.close()
            mergedFile
        }
    }

    private fun getTempFile(): File {
        val mergedFile = File(Environment.getExternalStorageDirectory(), "tmp_mix.pcm")

        if (!mergedFile.exists()) {
            try {
                mergedFile.createNewFile()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        return mergedFile
    }

    /**
     * Reads the whole file and decodes it as little-endian shorts, leaving out an odd trailing
     * byte.
     */
    private fun getAudioSample(file: File): ShortArray {
        val mergedFileInputStream = FileInputStream(file)
        val bytes: ByteArray = try {
            IOUtils.toByteArray(mergedFileInputStream)
        } finally {
            mergedFileInputStream.close()
        }
        val byteBuffer = ByteBuffer.wrap(bytes) // bytes is the ByteArray
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN)
        val shortBuffer = byteBuffer.asShortBuffer()
        val sourceArray = ShortArray(shortBuffer.limit())
        shortBuffer.get(sourceArray)
        return sourceArray
    }

    companion object {
        /**
         * Dividing by 32768 maps -32768 to exactly -1.0, so the full negative range survives the
         * round trip.
         */
        const val MIX_DIVIDER = (Short.MAX_VALUE + 1).toFloat() //32768.0f
    }


}
