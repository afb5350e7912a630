/*
 * Tests picking, importing, converting, measuring and exporting audio by calling channel methods
 * and reading answers and the factory's state. A pick needs three steps in order: the request is
 * sent without waiting, the Device then supplies the picked file, and only then are answers
 * awaited. The file is supplied after the request because the request must be pending when the
 * picker returns. Waveforms come back as lists of bar heights; errors come back as a code and a
 * message joined by a space.
 */
package com.raltato

import dartside.DartSide
import dartside.Device
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.nio.file.Files

/** Picking, importing, converting, measuring and loading audio files, through the channel. */
@RunWith(RobolectricTestRunner::class)
class AudioFilesTest {
    private val dart = DartSide()
    private val device = Device(dart)

    /**
     * A null file acts as a dismissed picker, and empty = true returns a result that carries no
     * file.
     */
    private fun pick(method: String, file: File?, empty: Boolean = false): DartSide.Answer {
        val answer = dart.send(method, mapOf("viewHeight" to 100))
        device.pick(file, empty)
        dart.awaitAnswers()
        return answer
    }

    private fun bars(answer: DartSide.Answer) = answer.value as List<*>

    @Test
    fun pickedWavIsLoadedAndAnswersItsWaveform() {
        val answer = pick("getFilePath", example("tone.wav"))
        // tone.wav lasts 1000 ms, as the duration test shows, so 50 bars gives fifty bars per
        // second.
        assertEquals(50, bars(answer).size)
        assertEquals(0, bars(answer)[0])
        // A picked file is copied into the app's cache before loading.
        assertEquals(File(app.cacheDir, "tone.wav"), dart.factory.audio.tempStorage.externalTrackFile)
    }

    @Test
    fun pickedMp3IsConvertedToWavBeforeLoading() {
        val answer = pick("getFilePath", example("song.mp3"))
        assertEquals(100, bars(answer).size)
        assertEquals(File(app.cacheDir, "song.wav"), dart.factory.audio.tempStorage.externalTrackFile)
        // The channel count of the picked file is kept on the factory; song.mp3 is stereo.
        assertEquals(2, dart.factory.pickedFileChannelCount)
    }

    @Test
    fun pickerErrorsComeBackAsTheirCodes() {
        assertEquals("ACTION_DISMISSED Nothing selected", pick("getFilePath", null).error)
        assertEquals("INVALID_FILE Audio file invalid", pick("getFilePath", example("low.wav")).error)
        assertEquals("INVALID_FILE_SOURCE File source invalid", pick("fileHook", null, empty = true).error)
        val long = File(Files.createTempDirectory("long").toFile(), "long.mp3")
        // This needs ffmpeg on the path: it writes 241 seconds of mono silence at 8 kbit/s, and
        // waitFor lets the file finish before it is picked.
        ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "anullsrc=r=44100:cl=mono", "-t", "241", "-b:a", "8k", long.path)
            .start().waitFor()
        // Only the length sets this file apart, and it is still refused as invalid.
        assertEquals("INVALID_FILE Audio file invalid", pick("fileHook", long).error)
    }

    @Test
    fun importAnswersTheConvertedPath() {
        assertEquals(File(app.cacheDir, "tone.wav").path, pick("fileHook", example("tone.wav")).value)
        val converted = File(pick("fileHook", example("song.mp3")).value as String)
        assertEquals(File(app.cacheDir, "song.wav"), converted)
        // 44100 * 2 * 2 * 2 = 352800 bytes, more than two seconds of 16-bit stereo at 44100 Hz, so
        // the converted WAV holds real audio.
        assertTrue(converted.length() > 44100 * 2 * 2 * 2)
        val wave = example("song.mp3").copyTo(File(Files.createTempDirectory("import").toFile(), "new wave.mp3"))
        // A space in the name is kept; only the extension changes to .wav.
        assertEquals(File(app.cacheDir, "new wave.wav").path, pick("fileHook", wave).value)
    }

    @Test
    fun backingFileLoadsPlaysAndDrops() {
        dart.argsCall("loadAudioFile", "pathToFile" to example("tone.wav").path, timeoutMs = 100)
        // Id 3 is passed here with only the backing file loaded, and playback still starts.
        dart.argsCall("startPlaying", "recordedTrackIds" to arrayListOf(3), "mutedTrackList" to arrayListOf<Int>(), "cursorPosition" to 0.0)
        assertEquals(true, dart.call("getPlayerState").value)
        // A loaded backing file is used in place, not copied into the cache.
        assertEquals(example("tone.wav"), dart.factory.audio.tempStorage.externalTrackFile)

        dart.call("deleteExternalAudioFile", timeoutMs = 50)
        assertEquals(false, dart.call("getPlayerState").value)
        assertNull(dart.factory.audio.tempStorage.externalTrackFile)

        // Written after the backing file is dropped, to show that clearProject also removes voice
        // tracks.
        val track = File(app.externalCacheDir, "0.pcm").apply { writeBytes(pcm(1, 2)) }
        dart.call("clearProject", timeoutMs = 50)
        assertTrue(!track.exists())
    }

    @Test
    fun durationIsInMillisecondsAndZeroWhenUnreadable() {
        // device.know makes the file's duration readable; session.txt is not audio and falls back
        // to 0.
        device.know(example("tone.wav"))
        assertEquals(1000, dart.argsCall("getAudioDuration", "url" to example("tone.wav").path).value)
        assertEquals(0, dart.argsCall("getAudioDuration", "url" to example("session.txt").path).value)
    }

    @Test
    fun waveformOfAFileHasFiftyBarsASecond() {
        val bars = dart.argsCall("getWaveformData", "pathToFile" to example("tone.wav").path, "trackHeight" to 200).value as List<*>
        assertEquals(50, bars.size)
        // The first bar is skipped because it is 0, as in the picked waveform; the steady tone
        // keeps the rest within 140 to 160 of the 200 height.
        assertTrue(bars.drop(1).all { it as Int in 140..160 })
    }

    @Test
    fun exportAnswersTheMp3OrTheWavWhenConversionFails() {
        val dir = Files.createTempDirectory("export").toFile()
        val wav = example("tone.wav").copyTo(File(dir, "mix.wav"))
        // The MP3 is written beside the WAV under the same base name.
        assertEquals(File(dir, "mix.mp3").path, dart.argsCall("convertWavToMp3", "path" to wav.path).value)
        assertTrue(File(dir, "mix.mp3").length() > 0)
        val broken = File(dir, "broken.wav").apply { writeText("no sound") }
        // When conversion fails, the answer is the WAV's own path.
        assertEquals(broken.path, dart.argsCall("convertWavToMp3", "path" to broken.path).value)
    }
}
