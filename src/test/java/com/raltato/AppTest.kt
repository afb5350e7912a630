/*
 * Drives the app through DartSide, whose construction starts the activity, so each test sets
 * preferences or cache files first and then inspects what the start did. Tests call channel
 * methods by name and check the answer's value, the log, the player state or the track files in
 * the external cache.
 */
package com.raltato

import android.preference.PreferenceManager
import com.raltato.constants.FB_EVENT_SAVE_PROJECT
import dartside.DartSide
import dartside.Device
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import java.io.File

/** Start, permissions, analytics and closing, through MainActivity's channel. */
@RunWith(RobolectricTestRunner::class)
class AppTest {

    @Test
    fun startReadsTheStoredLatencyAndClearsLeftoverTracks() {
        // The latency is stored as a string and must be committed before DartSide is built,
        // because only start reads it; it comes back as the double 120.0.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("SHARED_PREFS_CALIBRATION", "120").commit()
        // A leftover track from an earlier session: two samples in the external cache.
        val leftover = File(app.externalCacheDir, "1.pcm").apply { writeBytes(pcm(1, 2)) }
        val dart = DartSide()
        // Start has already deleted the leftover track by the time the constructor returns.
        assertFalse(leftover.exists())
        assertEquals(120.0, dart.factory.audio.recorder.latency, 0.0)
        assertEquals(false, dart.call("getPlayerState").value)
    }

    @Test
    fun permissionChecksAnswerWhatTheUserGrants() {
        val dart = DartSide()
        val device = Device(dart)
        // Permissions not named here stay at the device's default.
        device.permit(true, "RECORD_AUDIO")
        device.permit(false, "WRITE_EXTERNAL_STORAGE", "ACCESS_FINE_LOCATION")
        device.permit(true, "ACCESS_COARSE_LOCATION")
        assertEquals(true, dart.call("checkRecordingPermissions").value)
        assertEquals(false, dart.call("checkStoragePermissionsRequest").value)
        // The combined check needs both recording and storage, so it stays false while storage is
        // denied.
        assertEquals(false, dart.call("checkRecAndStoragePerm").value)
        // Coarse location alone is not enough; fine location is still denied.
        assertEquals(false, dart.call("checkLocationPermission").value)
        device.permit(true, "WRITE_EXTERNAL_STORAGE", "ACCESS_FINE_LOCATION")
        assertEquals(true, dart.call("checkRecAndStoragePerm").value)
        assertEquals(true, dart.call("checkLocationPermission").value)
    }

    @Test
    fun analyticsEventReachesTheLogger() {
        // The short timeout keeps the test from waiting long for an answer; only the log output is
        // checked.
        DartSide().argsCall("logFbEvent", "fbEvent" to FB_EVENT_SAVE_PROJECT, timeoutMs = 100)
        assertTrue(ShadowLog.getLogsForTag("AppEventsLogger").any { FB_EVENT_SAVE_PROJECT in it.msg })
    }

    @Test
    fun closingStopsAudio() {
        val dart = DartSide()
        // 44100 samples at 44100 Hz is one second, long enough to still be playing when checked.
        val track = File(app.externalCacheDir, "0.pcm").apply { writeBytes(pcm(*IntArray(44100) { 1000 })) }
        // Track id 1 plays 0.pcm, the only file written here.
        dart.argsCall("startPlaying", "recordedTrackIds" to arrayListOf(1), "mutedTrackList" to arrayListOf<Int>(), "cursorPosition" to 0.0)
        assertTrue(dart.factory.audio.player.isPlaying())
        dart.close()
        assertFalse(dart.factory.audio.player.isPlaying())
        // Closing deletes the cached tracks as well as stopping playback.
        assertFalse(track.exists())
    }
}
