/*
 * Turns a picked content Uri into a real file path. getPathToFile copies the Uri's content into
 * the app cache directory under a name from getFileName. That name falls back to a fixed name and
 * gets an extension from getMatchingExtension when it has none. The copy runs only when the
 * returned Single is subscribed.
 */
package com.raltato.utils

import android.content.Context
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import com.raltato.models.RxOptionalResult
import io.reactivex.Single
import java.io.File

class FilePickerUtils(private val context: Context) {

    fun getPathToFile(uri: Uri?): Single<RxOptionalResult<String>> {
        return Single.fromCallable {
            if (uri != null) {
                context.contentResolver.openInputStream(uri)?.let { inputStream ->
                    val cacheFile = File("${context.cacheDir.absolutePath}/${getFileName(uri)}")
                    cacheFile.copyInputStreamToFile(inputStream)
                    return@fromCallable RxOptionalResult(cacheFile.path)
                }
            }
            // A null Uri, or a stream the resolver cannot open, yields a result built with no
            // value.
            RxOptionalResult<String>()
        }
    }

    private fun getFileName(uri: Uri): String {
        val documentFile: DocumentFile? = DocumentFile.fromSingleUri(context, uri)
        val fileName = documentFile?.name
            ?.let { File(it).name }
            ?.takeUnless { it.isEmpty() || it == "." || it == ".." }
            ?: "ToplineDownloadedFile"
        // This uses contains, not a suffix check, so "a.mp3.txt" keeps its name, while "song" of
        // type audio/mpeg becomes "song.mp3".
        if (!fileName.contains(WAV_EXTENSION) && !fileName.contains(MP3_EXTENSION) && !fileName.contains(M4A_EXTENSION)) {
            return "$fileName${getMatchingExtension(uri)}"
        }
        return fileName
    }

    private fun getMatchingExtension(uri: Uri): String {
        val contentResolverType = context.contentResolver.getType(uri)
        return when (contentResolverType) {
            MPEG_TYPE -> MP3_EXTENSION
            M4A_TYPE -> M4A_EXTENSION
            WAV_TYPE -> WAV_EXTENSION
            else -> ""
        }
    }

}
