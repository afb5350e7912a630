// Replacement for AndroidAudioConverter (cafe.adriel.androidaudioconverter), which no registry
// serves: the formats the app converts to, by file extension.
package cafe.adriel.androidaudioconverter.model

enum class AudioFormat(val format: String) {
    WAV("wav"),
    MP3("mp3")
}
