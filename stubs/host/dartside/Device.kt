// Stand-in for the device under the app, on top of Robolectric (the Android host): what the
// microphone hears, the speaker-to-microphone round trip, what the media framework knows of each
// audio file, the system's file picker, the Google sign-in screen and the permission dialog.
package dartside

import android.accounts.AccountManager
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.media.AudioRecord
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import com.raltato.R
import com.raltato.constants.Requests
import com.raltato.utils.M4A_TYPE
import com.raltato.utils.MPEG_TYPE
import com.raltato.utils.WAV_TYPE
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.time.Clock
import kotlin.math.PI
import kotlin.math.sin

class Device(private val dart: DartSide) {
    private val context: Context = RuntimeEnvironment.getApplication()
    private var heard: File? = null
    private val clips = HashMap<Int, ShortArray>()
    private val microphones = java.util.WeakHashMap<AudioRecord, Microphone>()

    /** Milliseconds from the start of a played sound until the microphone hears it; null: never. */
    var roundTripMs: Long? = null

    init {
        // Robolectric asks for the source at each read: each AudioRecord keeps its own microphone.
        ShadowAudioRecord.setSourceProvider { record ->
            synchronized(microphones) { microphones.getOrPut(record) { Microphone(record.sampleRate) } }
        }
        ShadowMediaPlayer.setMediaInfoProvider { source ->
            val name = sourceName(source)
            if (name == "android.resource://${context.packageName}/${R.raw.beep}") {
                beepStarted()
                ShadowMediaPlayer.MediaInfo(BEEP_MS, 0)
            } else {
                ShadowMediaPlayer.MediaInfo(probe(File(name))?.durationMs ?: 0, 0)
            }
        }
        Robolectric.setupContentProvider(Picker::class.java, Picker.AUTHORITY)
    }

    /** What the microphone hears from now on, from its start at each recording; null: silence. */
    fun hear(file: File?) = synchronized(clips) {
        heard = file
        clips.clear()
    }

    /** Tells the media framework what [file] holds, also under the paths it is copied to. */
    fun know(file: File, vararg alsoAt: File) {
        val info = probe(file) ?: return
        (listOf(file) + alsoAt).forEach { path ->
            ShadowMediaMetadataRetriever.addMetadata(
                path.path, MediaMetadataRetriever.METADATA_KEY_DURATION, info.durationMs.toString()
            )
            val format = MediaFormat.createAudioFormat("audio/raw", info.sampleRate, info.channels)
            format.setLong(MediaFormat.KEY_DURATION, info.durationMs * 1000L)
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(path.path), format, ByteArray(0))
        }
    }

    /** The user picks [file] in the open file picker; null cancels, and an empty pick has no file. */
    fun pick(file: File?, empty: Boolean = false) {
        val request = dart.openScreen()?.requestCode ?: throw IllegalStateException("the file picker is not open")
        when {
            empty -> dart.answerActivity(request, Activity.RESULT_OK, Intent())
            file == null -> dart.answerActivity(request, Activity.RESULT_CANCELED, null)
            else -> {
                know(file, File(context.cacheDir, file.name))
                Picker.files[file.name] = file.absoluteFile
                val uri = Uri.parse("content://${Picker.AUTHORITY}/${Uri.encode(file.name)}")
                dart.answerActivity(request, Activity.RESULT_OK, Intent().setData(uri))
            }
        }
    }

    /** The user signs in to Google as [email] on the open sign-in screen; null cancels. */
    fun signIn(email: String?) {
        if (email == null) {
            dart.answerActivity(Requests.DRIVE_CONNECTION, Activity.RESULT_CANCELED, null)
        } else {
            dart.answerActivity(
                Requests.DRIVE_CONNECTION, Activity.RESULT_OK, Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, email)
            )
        }
    }

    /** What the permission dialog answers: the permissions are granted, or denied. */
    fun permit(granted: Boolean, vararg permissions: String) {
        val names = permissions.map { if ('.' in it) it else "android.permission.$it" }.toTypedArray()
        val application = shadowOf(RuntimeEnvironment.getApplication())
        if (granted) application.grantPermissions(*names) else application.denyPermissions(*names)
    }

    /** A photo that Flutter's image picker left in the app's external cache. */
    fun photo(file: File) = file.copyTo(File(context.externalCacheDir, file.name), true)

    private fun beepStarted() {
        val delay = roundTripMs ?: return
        synchronized(microphones) { microphones.values.forEach { it.soundAfter(delay) } }
    }

    private fun clip(rate: Int): ShortArray? = synchronized(clips) {
        val file = heard ?: return null
        clips.getOrPut(rate) { decode(file, rate) }
    }

    /** A microphone that delivers its samples in real time, as a device's does. */
    private inner class Microphone(private val rate: Int) : ShadowAudioRecord.AudioRecordSource {
        private val clip = clip(rate)
        private val started = Clock.systemUTC().millis()
        private var position = 0L
        private val sounds = ArrayList<Long>()

        /** A sound reaches the microphone [delayMs] from now. */
        fun soundAfter(delayMs: Long) = synchronized(sounds) {
            sounds += (Clock.systemUTC().millis() - started + delayMs) * rate / 1000
        }

        private fun sample(index: Long): Short {
            var value = if (clip != null && index < clip.size) clip[index.toInt()].toInt() else 0
            synchronized(sounds) {
                sounds.firstOrNull { index >= it && index < it + rate * SOUND_MS / 1000 }?.let {
                    value += (sin(2 * PI * 1000 * (index - it) / rate) * 16000).toInt()
                }
            }
            return value.coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
        }

        override fun readInShortArray(audioData: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
            for (i in 0 until size) audioData[offset + i] = sample(position + i)
            position += size
            val due = started + position * 1000 / rate
            try {
                Thread.sleep(maxOf(0, due - Clock.systemUTC().millis()))
            } catch (e: InterruptedException) {
                Thread.currentThread().interrupt()
            }
            return size
        }

        override fun readInByteArray(audioData: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
            val samples = ShortArray(size / 2)
            readInShortArray(samples, 0, samples.size, blocking)
            samples.forEachIndexed { i, s ->
                audioData[offset + 2 * i] = s.toInt().toByte()
                audioData[offset + 2 * i + 1] = (s.toInt() shr 8).toByte()
            }
            return samples.size * 2
        }
    }

    private class Info(val durationMs: Int, val sampleRate: Int, val channels: Int)

    /** Serves each picked file with its display name and MIME type, as a document provider does. */
    class Picker : ContentProvider() {
        companion object {
            const val AUTHORITY = "dartside.picker"
            val files = HashMap<String, File>()
        }

        private fun file(uri: Uri) = files[uri.lastPathSegment] ?: throw java.io.FileNotFoundException(uri.toString())

        override fun onCreate() = true

        override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
            val file = file(uri)
            val columns = projection ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
            return MatrixCursor(columns).apply {
                addRow(columns.map { if (it == OpenableColumns.SIZE) file.length() else if (it == OpenableColumns.DISPLAY_NAME) file.name else null })
            }
        }

        override fun getType(uri: Uri): String = when (file(uri).extension.lowercase()) {
            "wav" -> WAV_TYPE
            "mp3" -> MPEG_TYPE
            "m4a" -> M4A_TYPE
            else -> "application/octet-stream"
        }

        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY)

        override fun insert(uri: Uri, values: ContentValues?) = throw UnsupportedOperationException()
        override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = throw UnsupportedOperationException()
        override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) =
            throw UnsupportedOperationException()
    }

    companion object {
        private const val BEEP_MS = 300
        private const val SOUND_MS = 200

        private fun sourceName(source: DataSource): String =
            DataSource::class.java.getDeclaredField("dataSource").apply { isAccessible = true }.get(source) as String

        /** What ffprobe reads from [file]: its duration, sample rate and channel count. */
        private fun probe(file: File): Info? {
            if (!file.isFile) return null
            val fields = run(
                "ffprobe", "-v", "error", "-select_streams", "a:0", "-show_entries",
                "stream=sample_rate,channels:format=duration", "-of", "default=nw=1", file.path
            ).decodeToString().lines().filter { '=' in it }.associate { it.substringBefore('=') to it.substringAfter('=') }
            val seconds = fields["duration"]?.toDoubleOrNull() ?: return null
            val sampleRate = fields["sample_rate"]?.toIntOrNull() ?: return null
            return Info((seconds * 1000).toInt(), sampleRate, fields["channels"]?.toIntOrNull() ?: 0)
        }

        /** [file]'s sound as 16-bit mono samples at [rate]. */
        private fun decode(file: File, rate: Int): ShortArray {
            val bytes = run("ffmpeg", "-v", "error", "-i", file.path, "-f", "s16le", "-ac", "1", "-ar", "$rate", "-")
            return ShortArray(bytes.size / 2) { i -> ((bytes[2 * i].toInt() and 0xff) or (bytes[2 * i + 1].toInt() shl 8)).toShort() }
        }

        private fun run(vararg command: String): ByteArray {
            val process = ProcessBuilder(*command).redirectError(ProcessBuilder.Redirect.DISCARD).start()
            return process.inputStream.readBytes().also { process.waitFor() }
        }
    }
}
