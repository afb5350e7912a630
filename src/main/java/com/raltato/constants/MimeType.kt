/*
 * Picks a MIME type string for a file by checking the end of its absolute path. Directories,
 * missing files and unrecognised endings all fall back to the wildcard type.
 */
package com.raltato.constants

import java.io.File

object MimeType {
    const val UNKNOWN = "*/*"
    const val JSON = "application/json"

    const val AUDIO_WAV = "audio/wav"
    const val AUDIO_UNKNOWN = "audio/*"
    /**
     * Same value as AUDIO_UNKNOWN; fromFile returns this constant for mp3 and aac.
     */
    const val AUDIO_ANY = "audio/*"

    const val IMAGE_UNKNOWN = "image/*"

    fun fromFile(file: File): String = when {
        file.isFile -> when {
            file.filePathEndsWith("wav") -> AUDIO_WAV
            file.filePathEndsWith("mp3") -> AUDIO_ANY
            file.filePathEndsWith("aac") -> AUDIO_ANY
            file.filePathEndsWith("json") -> JSON
            file.filePathEndsWith("jpg") -> IMAGE_UNKNOWN
            file.filePathEndsWith("jpeg") -> IMAGE_UNKNOWN
            file.filePathEndsWith("png") -> IMAGE_UNKNOWN
            file.filePathEndsWith("bmp") -> IMAGE_UNKNOWN
            else -> UNKNOWN
        }
        else -> UNKNOWN
    }

    /**
     * The test is case-sensitive, so a path ending in "WAV" falls through to UNKNOWN.
     */
    private fun File.filePathEndsWith(string: String): Boolean = this.absolutePath.endsWith(string)
}
