/*
 * Records, plays, mutes and calibrates through the channel, while Device supplies what the
 * microphone hears, the calibration round trip and the speaker shadow. Recording writes into
 * <id>.pcm in the external cache starting at the cursor. It reports levels back to Dart as
 * onDbUpdate messages, which the tests read from dart.fromApp. Latency set through updateLatency
 * lands on the recorder and is kept in preferences for the next start.
 */
package com.raltato

import android.media.AudioTrack
import android.preference.PreferenceManager
import dartside.DartSide
import dartside.Device
import dartside.DeviceSpeaker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import java.io.File

/** Recording, deleting, playing and muting voice tracks, and the latency, through the channel. */
@RunWith(RobolectricTestRunner::class)
class RecordAndPlayTest {
    private val dart = DartSide()
    private val device = Device(dart)
    private val track0 = File(app.externalCacheDir, "0.pcm")

    /**
     * Arguments go as ArrayLists and the cursor in milliseconds, in the shape the channel call
     * expects.
     */
    private fun play(vararg tracks: Int, muted: List<Int> = emptyList(), cursorMs: Double = 0.0) =
        dart.argsCall("startPlaying", "recordedTrackIds" to arrayListOf(*tracks.toTypedArray()),
            "mutedTrackList" to ArrayList(muted), "cursorPosition" to cursorMs).value

    @Test
    fun recordingWritesWhatTheMicrophoneHearsAtTheCursorAndReportsLevels() {
        // With zero latency, recorded sound is placed at the cursor with no shift.
        dart.argsCall("updateLatency", "latencyValue" to 0, timeoutMs = 50)
        track0.writeBytes(pcm(*IntArray(4410) { 7 }))
        device.hear(example("tone.wav"))
        // Samples before index 2200 keep the earlier 7s, and the tone appears within the 882
        // samples from there.
        dart.argsCall("startRecording", "trackId" to 0, "cursorPosition" to 50.0, timeoutMs = 500)
        dart.call("stopRecording", timeoutMs = 300)

        val samples = shorts(track0.readBytes())
        assertTrue(samples.size > 2200 + 882 * 10)
        assertEquals(7, samples[2199])
        assertTrue((2200 until 2200 + 882).any { samples[it] > 10000 })
        val levels = dart.fromApp.filter { it.method == "onDbUpdate" }.map { it.arguments as Double }
        // tone.wav is loud, so every level update is above 0.6.
        assertTrue(levels.size > 5 && levels.all { it > 0.6 })
    }

    @Test
    fun recordingAnotherTrackWithoutStoppingKeepsBothTakes() {
        dart.argsCall("updateLatency", "latencyValue" to 0, timeoutMs = 50)
        device.hear(example("tone.wav"))
        dart.argsCall("startRecording", "trackId" to 0, "cursorPosition" to 0.0, timeoutMs = 300)
        // Starting track 1 while track 0 is still recording keeps the take already on track 0.
        dart.argsCall("startRecording", "trackId" to 1, "cursorPosition" to 0.0, timeoutMs = 300)
        dart.call("stopRecording", timeoutMs = 100)
        // 882 * 2 * 5 bytes is five 20 ms bars of 16-bit samples.
        assertTrue(track0.length() > 882 * 2 * 5)
        assertTrue(File(app.externalCacheDir, "1.pcm").length() > 882 * 2 * 5)
    }

    @Test
    fun deleteFileEmptiesTheTrack() {
        File(app.externalCacheDir, "1.pcm").writeBytes(pcm(1, 2, 3))
        // The file is named by its id alone, and the call answers 0.
        assertEquals(0, dart.argsCall("deleteFile", "fileName" to "1").value)
        assertFalse(File(app.externalCacheDir, "1.pcm").exists())
    }

    @Test
    fun playingRunsUntilTheTracksEndOrStop() {
        track0.writeBytes(pcm(*IntArray(44100) { 1000 }))
        // A 500 ms cursor in a one-second track leaves half a second to play.
        assertEquals(0, play(1, cursorMs = 500.0))
        assertEquals(true, dart.call("getPlayerState").value)
        // Waits up to 3000 ms, stopping early once onPlayingEnd has arrived.
        dart.run(3000) { dart.fromApp.any { it.method == "onPlayingEnd" } }
        assertEquals(false, dart.call("getPlayerState").value)

        assertEquals(0, play(1))
        assertEquals(true, dart.call("getPlayerState").value)
        dart.call("stopPlaying", timeoutMs = 50)
        assertEquals(false, dart.call("getPlayerState").value)
    }

    @Test
    fun muteTrackFlipsItsVolume() {
        track0.writeBytes(pcm(*IntArray(44100) { 1000 }))
        play(1, muted = listOf(1))
        // DeviceSpeaker is the shadow on the first playing AudioTrack, which shows the volume set
        // on it.
        val speaker = Shadow.extract<DeviceSpeaker>(dart.factory.audio.player.field<List<AudioTrack>>("playingTracks")[0])
        assertEquals(0f, speaker.volume)
        // Each muteTrack call flips the volume, whatever isMuted says: 0 becomes 1 and then 0
        // again.
        dart.argsCall("muteTrack", "trackId" to 1, "isMuted" to true, timeoutMs = 50)
        assertEquals(1f, speaker.volume)
        dart.argsCall("muteTrack", "trackId" to 1, "isMuted" to false, timeoutMs = 50)
        assertEquals(0f, speaker.volume)
    }

    @Test
    fun calibrationAnswersTheRoundTripAndKeepsIt() {
        // The device returns the calibration signal after 150 ms.
        device.roundTripMs = 150
        val latency = dart.call("performCalibration").value as Int
        assertTrue("latency $latency", latency in 120..250)
        // The result is kept under the same preference key that start reads, as a string.
        assertEquals("$latency", PreferenceManager.getDefaultSharedPreferences(app).getString("SHARED_PREFS_CALIBRATION", null))
    }

    @Test
    fun calibrationWithNothingHeardAnswersZero() {
        // With no round trip set, nothing comes back and the answer is 0.
        assertEquals(0, dart.call("performCalibration").value)
    }

    @Test
    fun updatedLatencyIsReadAtTheNextStart() {
        dart.argsCall("updateLatency", "latencyValue" to 90, timeoutMs = 50)
        assertEquals(90.0, dart.factory.audio.recorder.latency, 0.0)
        dart.close()
        // A new DartSide started after close reads the stored 90.
        assertEquals(90.0, DartSide().factory.audio.recorder.latency, 0.0)
    }
}
