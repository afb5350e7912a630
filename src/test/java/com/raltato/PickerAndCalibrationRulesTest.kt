/*
 * Covers three rules without the channel: the cache name a picked content document gets, the MIME
 * type of project files, and which calibration latencies are averaged. Documents is a Robolectric
 * content provider whose URI encodes a MIME type and a display name, so each case is a single call
 * to cachedName. Calibration is reached by reflection into its private list and method.
 */
package com.raltato

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import com.raltato.calibration.CalibrationRunner
import com.raltato.constants.MimeType
import com.raltato.utils.FilePickerUtils
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.nio.file.Files

/** How a picked document is named in the cache, MIME types of project files, and which latencies count. */
@RunWith(RobolectricTestRunner::class)
class PickerAndCalibrationRulesTest {
    /** Serves a document whose display name and type are the last two path segments. */
    class Documents : ContentProvider() {
        /**
         * The cursor holds one row with the display name under whatever columns were asked for.
         */
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(projection).apply { addRow(arrayOf(uri.lastPathSegment)) }
        /**
         * The type comes from the first segment, with '_' standing for '/', since a segment cannot
         * hold a slash.
         */
        override fun getType(uri: Uri) = uri.pathSegments[0].replace('_', '/')
        /**
         * The same example file is served for every URI.
         */
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(example("tone.wav"), ParcelFileDescriptor.MODE_READ_ONLY)
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    private fun cachedName(type: String, name: String): String {
        // The provider is registered again on each call under the authority "docs".
        Robolectric.setupContentProvider(Documents::class.java, "docs")
        val uri = Uri.Builder().scheme("content").authority("docs").appendPath(type).appendPath(name).build()
        // The cached path is made relative to the cache directory so the name can be compared
        // alone.
        return File(FilePickerUtils(app).getPathToFile(uri).blockingGet().value!!).relativeTo(app.cacheDir).path
    }

    @Test
    fun cachedFileTakesTheLastSegmentOfTheNameAndAnExtensionFromTheType() {
        assertEquals("song.mp3", cachedName("audio_mpeg", "song"))
        assertEquals("take.m4a", cachedName("audio_x-m4a", "take"))
        assertEquals("voice.wav", cachedName("audio_x-wav", "voice"))
        // text/plain adds no extension.
        assertEquals("notes", cachedName("text_plain", "notes"))
        // A name that already has dots is kept as it is, with no extension from the type added.
        assertEquals("song.mp3.bak", cachedName("audio_x-wav", "song.mp3.bak"))
        // appendPath encodes the slashes, so the display name is "../../x.wav", and only its last
        // part is kept inside the cache.
        assertEquals("x.wav", cachedName("audio_x-wav", "../../x.wav"))
        // A name of ".." falls back to a fixed name with the type's extension.
        assertEquals("ToplineDownloadedFile.wav", cachedName("audio_x-wav", ".."))
    }

    @Test
    fun mimeTypeFollowsTheFileExtension() {
        val dir = Files.createTempDirectory("mime").toFile()
        fun type(name: String) = MimeType.fromFile(File(dir, name).apply { writeText("") })
        assertEquals(MimeType.AUDIO_WAV, type("a.wav"))
        assertEquals(MimeType.AUDIO_ANY, type("a.mp3"))
        assertEquals(MimeType.JSON, type("metadata.json"))
        assertEquals(MimeType.IMAGE_UNKNOWN, type("a.jpeg"))
        assertEquals(MimeType.UNKNOWN, type("a.txt"))
        // A directory is UNKNOWN, whatever its name.
        assertEquals(MimeType.UNKNOWN, MimeType.fromFile(dir))
    }

    @Test
    fun onlyLatenciesFrom1To399MsCount() {
        val runner = CalibrationRunner(app)
        val latencies: MutableList<Long> = runner.field("latenciesList")
        val finalLatency = CalibrationRunner::class.java.getDeclaredMethod("getFinalLatency").apply { isAccessible = true }
        latencies += listOf(0L, -5L, 100L, 399L, 400L, 5000L)
        // Only 100 and 399 fall within 1 to 399 ms, and (100 + 399) / 2 = 249.5.
        assertEquals(249.5, finalLatency.invoke(runner) as Double, 0.0)
        latencies.retainAll(listOf(0L, 400L))
        // With no latency in range the average is NaN, which JUnit's double assertEquals treats as
        // equal.
        assertEquals(Double.NaN, finalLatency.invoke(runner) as Double, 0.0)
    }
}
