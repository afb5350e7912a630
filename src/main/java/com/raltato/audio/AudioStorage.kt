/*
 * Keeps two voice tracks as raw 16-bit little-endian PCM files in the app's external cache
 * directory, plus an optional external track file. A recording pass starts with prepareFile, which
 * trims or zero-pads the chosen track to the cursor sample and opens an append stream. write then
 * streams samples into that stream until close or stop. Saved projects load by copying each WAV
 * body, minus its header, into the same cache paths. read pulls a whole track back into a
 * ShortArray, and stop deletes the cache files and resets all state.
 */
package com.raltato.audio

import android.content.Context
import android.os.Environment
import com.raltato.constants.APP_PROJECT_DIRECTORY_NAME
import com.raltato.constants.WAVE_HEADER_LENGTH
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

class AudioStorage(private val context: Context) {

    /**
     * The write position is counted in samples, not bytes; each sample takes two bytes in the
     * files.
     */
    private var cursorPosition: Int = 0

    private var currentFileId : Int? = null
    private var audioOutputStream : OutputStream? = null
    private var audioInputStream : InputStream? = null

    /**
     * Entries 0 and 1 are the two voice tracks, always at the cache paths "0.pcm" and "1.pcm".
     */
    var voiceTrackFiles = ArrayList<File>()
    var externalTrackFile : File? = null

    init {
        initFileArray()
    }

    /**
     * Example: a 1000-byte track holds 500 samples. A cursor of 300 cuts it to 600 bytes, and a
     * cursor of 800 appends 300 zero samples (600 bytes), so later writes land at the cursor.
     */
    fun prepareFile(trackId : Int, cursorPositionInSamples : Int) {

        // currentFileId must be set before writeEmptySamples runs, because that method reads it
        // with !!.
        currentFileId = trackId
        cursorPosition = cursorPositionInSamples

        try {
            val file = voiceTrackFiles[trackId]

            if(cursorPosition < file.length()/2) {
                // Truncation happens before the append stream opens, so the stream starts at the
                // new end of the file.
                truncateFiles(trackId)
            }

            audioOutputStream = BufferedOutputStream(FileOutputStream(file, true))

            writeEmptySamples()

        } catch (e : IOException) {
            e.printStackTrace()
        }
    }

    private fun truncateFiles(id: Int) {
        val channel = FileOutputStream(this.voiceTrackFiles[id], true).channel
        // Keeps exactly cursorPosition samples, at two bytes each.
        channel.truncate(cursorPosition.toLong()*2)
        channel.close()
    }

    fun loadExternalFile(file: File) {
        externalTrackFile = file
    }

    fun deleteExternalFile() {
        externalTrackFile = null
    }

    private fun initFileArray() {
        voiceTrackFiles = arrayListOf(createAudioFile(0), createAudioFile(1))
    }

    fun initVoiceTrackFilesFromExistingProject(projectId: String) {
        voiceTrackFiles = arrayListOf(getAudioFromProject(projectId, 0), getAudioFromProject(projectId, 1))
    }


    fun initExternalTrackFromExistingProject(projectId: String) {
        externalTrackFile = getExternalFileFromProjectOrNull(projectId, 2)
    }

    /**
     * Samples are silently dropped when no stream is open, that is before prepareFile or after
     * close.
     */
    fun write(audioData: ShortArray) {
        for (dataItem in audioData) {
            write(dataItem)
        }
    }

    private fun write(dataItem : Short) {
        val byteBuffer = ByteBuffer.allocate(Short.SIZE_BYTES)  // 2
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN)
        byteBuffer.putShort(dataItem)
        audioOutputStream?.write(byteBuffer.array(), 0, byteBuffer.limit())
    }

    private fun writeEmptySamples() {
        // Pads only the gap between the cursor and the current end. When the cursor is at or
        // before the end, the array is empty and nothing is written.
        val emptySamples = ShortArray(maxOf((cursorPosition - (voiceTrackFiles[currentFileId!!].length()/2)), 0).toInt())

        val byteBuffer = ByteBuffer.allocate(emptySamples.size*Short.SIZE_BYTES)
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN)

        byteBuffer.put(ByteBuffer.wrap(ByteArray(emptySamples.size * Short.SIZE_BYTES)))

        val byteArray = byteBuffer.array()
        audioOutputStream?.write(byteArray)
    }

    private fun createAudioFile(index : Int): File {
        return File(context.externalCacheDir, "$index.pcm")
    }

    /**
     * Copies the saved WAV data after the first WAVE_HEADER_LENGTH bytes into this index's cache
     * file, overwriting it. If the saved file is absent, it returns the cache path without
     * creating or clearing that file.
     */
    private fun getAudioFromProject(project: String, index: Int): File {
        val file = File(Environment.getExternalStorageDirectory().path+"/$APP_PROJECT_DIRECTORY_NAME/$project", "$index.pcm.wav")
        return if (file.exists()) {
            val fileInputStream = FileInputStream(file)
            fileInputStream.skip(WAVE_HEADER_LENGTH)
            val bytes = ByteArray(fileInputStream.available())
            fileInputStream.read(bytes)
            val newFile = createAudioFile(index)
            val fileOutputStream = FileOutputStream(newFile)
            fileOutputStream.write(bytes)
            fileInputStream.close()
            fileOutputStream.close()
            newFile
        } else {
            //Does not exist
            createAudioFile(index)
        }
    }


    /**
     * Does the same copy as getAudioFromProject, but a missing saved file yields null, so no
     * external track is set. Index 2 maps to the cache file "2.pcm".
     */
    private fun getExternalFileFromProjectOrNull(project: String, index: Int): File? {
        val file = File(Environment.getExternalStorageDirectory().path+"/$APP_PROJECT_DIRECTORY_NAME/$project", "$index.pcm.wav")
        return if (file.exists()) {
            val fileInputStream = FileInputStream(file)
            fileInputStream.skip(WAVE_HEADER_LENGTH)
            val bytes = ByteArray(fileInputStream.available())
            fileInputStream.read(bytes)
            val newFile = createAudioFile(index)
            val fileOutputStream = FileOutputStream(newFile)
            fileOutputStream.write(bytes)
            fileInputStream.close()
            fileOutputStream.close()
            newFile
        } else {
            //Does not exist
            null
        }
    }

    /**
     * Opens a fresh stream at the start of the file on every call and reads once, up to
     * audioArray.size*2 bytes. It returns the number of whole samples decoded, dropping an odd
     * trailing byte, or 0 for an empty file.
     */
    fun read(trackId: Int, audioArray: ShortArray): Int {

        val audioBytes = ByteArray(audioArray.size * 2) // mutable array containing the data
        this.audioInputStream = FileInputStream(voiceTrackFiles[trackId])

        val readBytes = audioInputStream?.read(audioBytes)
        audioInputStream?.close()

        return if(readBytes != null && readBytes > 0) {
            ByteBuffer.wrap(audioBytes, 0, readBytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(audioArray, 0, readBytes / 2)
            readBytes/2
        } else {
            0
        }
    }

    /**
     * Returns the file length in bytes, which is twice the sample count.
     */
    fun getSamplesNum(index : Int) : Long {
        return voiceTrackFiles[index].length()
    }

    fun close() {
        audioOutputStream?.close()
        audioOutputStream = null
    }

    fun deleteFileOnInitApp(name : String) {
        File(context.externalCacheDir, name).delete()
    }

    /**
     * The track index comes from the name's first character, so "1.pcm" resets track 1. A
     * non-digit first character throws NumberFormatException, and an empty name throws
     * NoSuchElementException.
     */
    fun deleteFile(name : String) {
        File(context.externalCacheDir, name).delete()

        voiceTrackFiles[Integer.valueOf(name.first().toString())] = createAudioFile(Integer.valueOf(name.first().toString()))
    }

    /**
     * Deletes both track files from disk and rebuilds the list with handles to the same paths.
     */
    private fun clearFiles() {
        voiceTrackFiles.forEach {
            it.delete()
        }
        voiceTrackFiles.clear()

        initFileArray()
    }

    /**
     * Leaves no stream open and no external track, so the next prepareFile starts on empty tracks.
     */
    fun stop() {
        clearFiles()

        audioInputStream?.close()
        audioOutputStream?.close()

        audioInputStream = null
        audioOutputStream = null

        externalTrackFile = null
    }
}
