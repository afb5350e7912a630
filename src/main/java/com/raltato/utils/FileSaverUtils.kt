/*
 * Writes project files into a per-project folder on external storage: a JSON metadata text file
 * and a WAV file wrapped around raw 16-bit PCM bytes. saveAudioFile stores the channel count in a
 * field before writeWAVFile reads it, so that order must hold. The header helpers rely on
 * OutputStream.write keeping only the low 8 bits.
 */
package com.raltato.utils

import android.os.Environment
import com.raltato.constants.APP_PROJECT_DIRECTORY_NAME
import com.raltato.constants.DEFAULT_SAMPLE_RATE
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

class FileSaverUtils {

    private var channelCount = 1

    fun saveAudioFile(encodedFile: File, externalAudioChannelCount: Int, projectDirectoryName: String, targetFileName: String) : File {
        channelCount = externalAudioChannelCount
        val wavFile = getFileForSaving(projectDirectoryName, targetFileName, "wav")
        writeWAVFile(encodedFile, wavFile)
        return wavFile
    }

    fun saveMetadataFile(projectDirectoryName: String, content: String) : File {
        val newFile = getFileForSaving(projectDirectoryName, "metadata", "json")
        newFile.writeText(content)
        return newFile
    }

    /**
     * With an empty extension no dot is added; ("p1", "metadata", "json") gives
     * <external>/APP_PROJECT_DIRECTORY_NAME/p1/metadata.json.
     */
    fun getFileForSaving(directory: String, fileName: String, extension: String = ""): File {
        val fileDirectory = getProjectDirectory(directory)
        return if (extension.isNotEmpty())
        {
            File("${fileDirectory.path}/${fileName}.${extension}")
        }
        else
        {
            File("${fileDirectory.path}/${fileName}")
        }
    }

    fun getProjectDirectory(projectId: String): File {
        val projectDirectory = Environment.getExternalStorageDirectory()
        val externalFolder = File("${projectDirectory.path}/$APP_PROJECT_DIRECTORY_NAME/$projectId/")
        // The result of mkdirs is not checked, so the folder File is returned either way.
        externalFolder.mkdirs()
        return externalFolder
    }

    private fun writeWAVFile(encodedFile: File, targetFile: File) {
        val rawData = ByteArray(encodedFile.length().toInt())
        FileInputStream(encodedFile).use { it.read(rawData) }

        val fileSize = rawData.size

        FileOutputStream(targetFile).use {
            // Header
            writeString(it, "RIFF")
            // The RIFF size is the 44-byte header minus 8 bytes ("RIFF" plus this field), plus the
            // data; 1000 data bytes give 1036.
            writeInt(it, 36 + fileSize)
            writeString(it, "WAVE")
            writeString(it, "fmt ")
            // 16 is the PCM fmt chunk size; byte rate and block align below assume 2 bytes per
            // sample, so stereo gives a block align of 4.
            writeInt(it, 16)

            // Audio format
            writeShort(it, 1)

            // Number of channels
            writeShort(it, channelCount)

            // Samplerate
            writeInt(it, DEFAULT_SAMPLE_RATE)

            // Byte rate
            writeInt(it, channelCount * DEFAULT_SAMPLE_RATE * 2)

            // Block align
            writeShort(it, channelCount * 2)

            // Bits per sample
            writeShort(it, 16)

            // Data chunk header
            writeString(it, "data")
            writeInt(it, fileSize)

            // Audio data
            val shortArray = ShortArray(fileSize / 2)
            // Reads fileSize / 2 big-endian 16-bit values and writes them back through a buffer in
            // its default big-endian order.
            ByteBuffer.wrap(rawData).order(ByteOrder.BIG_ENDIAN).asShortBuffer().get(shortArray)
            val data = ByteBuffer.allocate(shortArray.size * 2)
            for(value: Short in shortArray) {
                data.putShort(value)
            }
            it.write(data.array())
        }
    }

    private fun writeInt(output: FileOutputStream, value: Int) {
        // Each write keeps only the low byte, so the value goes out little-endian: 1036 becomes 0C
        // 04 00 00.
        output.write(value shr 0)
        output.write(value shr 8)
        output.write(value shr 16)
        output.write(value shr 24)
    }

    private fun writeShort(output: FileOutputStream, value: Int) {
        output.write(value shr 0)
        output.write(value shr 8)
    }

    private fun writeString(output: FileOutputStream, value: String) {
        for (i in value.indices) {
            output.write(value[i].toInt())
        }
    }
}
