/*
 * Holds the audio extensions and MIME types used for matching, plus a helper that copies a whole
 * stream into a file.
 */
package com.raltato.utils

import java.io.File
import java.io.InputStream

const val MP3_EXTENSION = ".mp3"
const val M4A_EXTENSION = ".m4a"
const val WAV_EXTENSION = ".wav"
const val MPEG_TYPE = "audio/mpeg"
const val M4A_TYPE = "audio/x-m4a"
const val WAV_TYPE = "audio/x-wav"

fun File.copyInputStreamToFile(inputStream: InputStream) {
    inputStream.use { input ->
        this.outputStream().use { fileOut ->
            input.copyTo(fileOut)
        }
    }
}
