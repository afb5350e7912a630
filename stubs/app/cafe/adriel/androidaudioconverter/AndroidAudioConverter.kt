// Replacement for AndroidAudioConverter (cafe.adriel.androidaudioconverter), which no registry
// serves. It hands the work on to the machine's ffmpeg binary (Debian's package): the converted
// file is written beside the input with the format's extension. Callbacks arrive on the main
// thread, as the library delivers them.
package cafe.adriel.androidaudioconverter

import android.content.Context
import android.os.Handler
import android.os.Looper
import cafe.adriel.androidaudioconverter.callback.IConvertCallback
import cafe.adriel.androidaudioconverter.callback.ILoadCallback
import cafe.adriel.androidaudioconverter.model.AudioFormat
import java.io.File
import java.io.IOException

class AndroidAudioConverter private constructor() {
    private var file: File? = null
    private var format: AudioFormat? = null
    private var callback: IConvertCallback? = null

    fun setFile(file: File) = apply { this.file = file }

    fun setFormat(format: AudioFormat) = apply { this.format = format }

    fun setCallback(callback: IConvertCallback) = apply { this.callback = callback }

    fun convert() {
        val input = file ?: return
        val format = format ?: return
        val callback = callback ?: return
        Thread {
            try {
                if (!loaded) throw IOException("FFmpeg not loaded")
                val output = File(input.parentFile, input.nameWithoutExtension + "." + format.format)
                ffmpeg("-y", "-i", input.path, output.path)
                main.post { callback.onSuccess(output) }
            } catch (e: Exception) {
                main.post { callback.onFailure(e) }
            }
        }.start()
    }

    companion object {
        private val main = Handler(Looper.getMainLooper())
        private var loaded = false

        /**
         * The context goes unused here, while the library loads its own bundled FFmpeg through it;
         * this stub only checks that ffmpeg on the path answers -version, blocking the calling
         * thread.
         */
        @JvmStatic
        fun load(context: Context, callback: ILoadCallback) {
            try {
                ffmpeg("-version")
                loaded = true
                callback.onSuccess()
            } catch (e: Exception) {
                callback.onFailure(e)
            }
        }

        @JvmStatic
        fun with(context: Context) = AndroidAudioConverter()

        private fun ffmpeg(vararg args: String) {
            val process = ProcessBuilder(listOf("ffmpeg", "-nostdin", "-loglevel", "error") + args)
                .redirectErrorStream(true)
                .start()
            val output = process.inputStream.bufferedReader().readText()
            if (process.waitFor() != 0) throw IOException("ffmpeg failed: $output")
        }
    }
}
