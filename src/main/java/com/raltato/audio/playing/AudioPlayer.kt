/*
 * Plays up to two recorded voice tracks from AudioStorage through static-mode AudioTrack objects,
 * alongside an optional external audio file played by a MediaPlayer, and tells the Flutter side
 * over the method channel when playback has ended. startTracks reads each requested track's
 * samples and writes them from the cursor onward. It also seeks the MediaPlayer to the same
 * millisecond position and starts it. Volumes come from the muted-ID list: ID 3 addresses the
 * MediaPlayer, and any other ID N addresses AudioTrack slot N-1. When a track reaches its end
 * marker or the MediaPlayer completes, the handler checks isPlaying and sends "onPlayingEnd" once
 * nothing is left playing; it sends it only once until startTracks or stop clears the flag.
 */
package com.raltato.audio.playing

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.media.MediaPlayer
import com.raltato.audio.AudioStorage
import io.flutter.plugin.common.MethodChannel

class AudioPlayer(
    private val methodChannel: MethodChannel,
    private val audioStorage: AudioStorage
) {
    /**
     * Holds two preallocated static tracks with 8192-byte buffers; voice track ID N maps to slot
     * N-1, and createAudioTrack can replace a slot with a track sized from storage.
     */
    private val playingTracks =
        arrayListOf(
            AudioTrack(
                buildAudioAttributes(), buildAudioFormat(),
                8192,
                AudioTrack.MODE_STATIC, AudioManager.AUDIO_SESSION_ID_GENERATE
            ),
            AudioTrack(
                buildAudioAttributes(), buildAudioFormat(),
                8192,
                AudioTrack.MODE_STATIC, AudioManager.AUDIO_SESSION_ID_GENERATE
            )
        )
    private var mediaPlayer: MediaPlayer? = null
    private var isExternalAudioLoaded = false
    /**
     * Guards invokePlayingEndCallback so that several sources finishing together still send a
     * single end notification.
     */
    private var wasEndCallbackInvoked = false

    /**
     * The completion handlers use this to report the end only after the last active source, either
     * the MediaPlayer or a track, has stopped.
     */
    fun isPlaying(): Boolean {
        if (this.mediaPlayer?.isPlaying == true) {
            return true
        }
        playingTracks.forEach {
            if (it.playState == AudioTrack.PLAYSTATE_PLAYING) {
                return true
            }
        }
        return false
    }

    fun startTracks(
        tracks: List<Int>,
        mutedTrackIds: List<Int>,
        currentPositionInMillis: Double
    ) {
        // Cleared first so this run can report its own end even though an earlier run already did.
        wasEndCallbackInvoked = false
        this.startVoiceTracks(
            tracks,
            currentPositionInMillis.toInt() * 44,
            mutedTrackIds
        )
        startAudioTrack(currentPositionInMillis, mutedTrackIds)
    }

    private fun startVoiceTracks(
        tracks: List<Int>,
        currentPositionInSamples: Int,
        mutedTrackIds: List<Int>
    ) {
        for (i: Int in tracks.indices) {
            val decodedAudio =
                ShortArray(audioStorage.getSamplesNum(tracks[i] - 1).toInt())
            // The count that read returns, not the allocated size, sets the bounds for the offset
            // check and the marker below.
            val decodedAudioLength = audioStorage.read(tracks[i] - 1, decodedAudio)
            // A track whose audio ends before the cursor is not written or started, so it never
            // counts as playing.
            if (currentPositionInSamples < decodedAudioLength) {
                val audioTrack =
                    playingTracks[tracks[i] - 1]
                try {
                    audioTrack.write(
                        decodedAudio,
                        currentPositionInSamples,
                        decodedAudioLength
                    )
                    // The marker sits on the last remaining frame; for example 88200 samples read
                    // with the cursor at 44000 gives 88200 - 44000 - 1 = 44199.
                    audioTrack.notificationMarkerPosition =
                        (decodedAudioLength - currentPositionInSamples - 1)
                    audioTrack.setVolume(
                        getTrackVolume(
                            mutedTrackIds,
                            tracks[i]
                        )
                    )
                    audioTrack.play()
                } catch (e: Exception) {
                    // A failing track is flushed and released, but its slot still holds the
                    // released instance.
                    e.printStackTrace()
                    audioTrack.flush()
                    audioTrack.release()
                }
            }
        }
    }

    private fun startAudioTrack(currentPositionInMillis: Double, mutedTrackIds: List<Int>) {
        // Does nothing unless a player exists and isExternalAudioLoaded has been set, so voice
        // tracks can play without a background file.
        mediaPlayer?.apply {
            if (isExternalAudioLoaded) {
                seekTo(currentPositionInMillis.toInt())
                val defaultVolume = getExternalAudioVolume(mutedTrackIds)
                setVolume(defaultVolume, defaultVolume)
                start()
            }
        }
    }

    private fun getExternalAudioVolume(mutedTrackIds: List<Int>): Float {
        // An unmuted background file plays at half gain rather than full.
        return if (mutedTrackIds.contains(BACKGROUND_TRACK_INDEX)) 0f else EXTERNAL_AUDIO_DEFAULT_VOLUME
    }

    private fun getTrackVolume(mutedTrackIds: List<Int>, trackId: Int): Float {
        return if (!mutedTrackIds.contains(trackId)) UNMUTED_TRACK_VOLUME else MUTED_TRACK_VOLUME
    }

    /**
     * Works as a toggle: a track reported as muted is unmuted, and an unmuted one is muted.
     */
    fun performMuting(trackId: Int, isMuted: Boolean) =
        if (isMuted) unmuteTrack(trackId) else muteTrack(trackId)

    private fun muteTrack(trackId: Int) {
        if (trackId == BACKGROUND_TRACK_INDEX) {
            if (mediaPlayer != null) {
                mediaPlayer!!.setVolume(MUTED_TRACK_VOLUME, MUTED_TRACK_VOLUME)
            }
        } else {
            playingTracks[trackId - 1].setVolume(
                MUTED_TRACK_VOLUME
            )
        }
    }

    private fun unmuteTrack(trackId: Int) {
        if (trackId == BACKGROUND_TRACK_INDEX) {
            if (mediaPlayer != null) {
                mediaPlayer!!.setVolume(
                    EXTERNAL_AUDIO_DEFAULT_VOLUME,
                    EXTERNAL_AUDIO_DEFAULT_VOLUME
                )
            }
        } else {
            playingTracks[trackId - 1].setVolume(
                UNMUTED_TRACK_VOLUME
            )
        }
    }

    /**
     * Pauses the MediaPlayer without releasing it, so a later startTracks can seek it and start it
     * again; it only flushes, pauses and releases tracks still in STATE_INITIALIZED.
     */
    fun stopTrack() {
        mediaPlayer?.pause()
        playingTracks.forEach {
            if (it.state == AudioTrack.STATE_INITIALIZED) {
                it.apply {
                    this.flush()
                    this.pause()
                    this.release()
                }
            }
        }
    }

    /**
     * Here trackId is used directly as the slot index and storage ID, unlike startVoiceTracks,
     * which subtracts 1. Only tracks created here get the end-marker listener.
     */
    fun createAudioTrack(trackId: Int): AudioTrack {
        val decodedAudioLength = audioStorage.getSamplesNum(trackId)
        val audioTrack =
            AudioTrack(
                buildAudioAttributes(), buildAudioFormat(),
                decodedAudioLength.toInt(),
                AudioTrack.MODE_STATIC, AudioManager.AUDIO_SESSION_ID_GENERATE
            )
        playingTracks[trackId] = audioTrack
        setPositionUpdateListener(audioTrack)
        return audioTrack
    }

    fun loadExternalAudio(path: String) {
        // Any previous player is released before a new one takes its place, so only one external
        // source exists at a time.
        mediaPlayer?.release()
        mediaPlayer = MediaPlayer()
        try {
            mediaPlayer?.setDataSource(path)
            mediaPlayer?.prepare()
            mediaPlayer?.setOnPreparedListener {
                isExternalAudioLoaded = true
            }
            mediaPlayer?.setOnCompletionListener {
                // Completion sends the end notification only if no voice track is still playing.
                if (!isPlaying()) {
                    invokePlayingEndCallback()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            mediaPlayer?.release()
            mediaPlayer = null
        }
    }

    fun deleteExternalAudio() {
        isExternalAudioLoaded = false
        mediaPlayer?.stop()
        mediaPlayer?.release()
        mediaPlayer = null
    }

    private fun setPositionUpdateListener(trackToPlay: AudioTrack) {
        trackToPlay.apply {
            setPlaybackPositionUpdateListener(object : AudioTrack.OnPlaybackPositionUpdateListener {
                // Stops the finished track and reports the end if nothing else is still playing.
                // It then flushes and releases the track, so that slot cannot play again until it
                // is replaced.
                override fun onMarkerReached(track: AudioTrack) {
                    try {
                        track.stop()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    if (!isPlaying()) {
                        invokePlayingEndCallback()
                    }
                    // Flushing and releasing come after the isPlaying check; the stopped track
                    // already reads as not playing at that point.
                    track.flush()
                    track.release()
                }

                override fun onPeriodicNotification(track: AudioTrack?) {}
            })
        }
    }

    private fun invokePlayingEndCallback() {
        if (wasEndCallbackInvoked) return
        methodChannel.invokeMethod("onPlayingEnd", true)
        wasEndCallbackInvoked = true
    }

    private fun buildAudioAttributes() =
        AudioAttributes.Builder().setLegacyStreamType(AudioManager.STREAM_MUSIC).build()

    private fun buildAudioFormat() =
        AudioFormat.Builder().setEncoding(ENCODING).setSampleRate(SAMPLE_RATE)
            .setChannelMask(CHANNELS).build()

    /**
     * Tears everything down: the track slots hold released instances, and both flags return to
     * their initial values.
     */
    fun stop() {
        playingTracks.forEach {
            it.flush()
            it.release()
        }
        this.mediaPlayer?.stop()
        this.mediaPlayer?.release()
        this.mediaPlayer = null
        this.wasEndCallbackInvoked = false
        this.isExternalAudioLoaded = false
    }

    companion object {
        private const val SAMPLE_RATE = 44100
        private const val CHANNELS: Int = AudioFormat.CHANNEL_OUT_MONO
        private const val ENCODING: Int = AudioFormat.ENCODING_PCM_16BIT
        private const val MUTED_TRACK_VOLUME = 0f
        /**
         * MediaPlayer takes gains from 0 to 1, so 0.5 is half level.
         */
        private const val EXTERNAL_AUDIO_DEFAULT_VOLUME = 0.5f
        /**
         * AudioTrack clamps gains above its maximum, so this gives full volume.
         */
        private const val UNMUTED_TRACK_VOLUME = 100f
        /**
         * The muting ID that refers to the external-audio MediaPlayer instead of an AudioTrack
         * slot.
         */
        private const val BACKGROUND_TRACK_INDEX = 3
    }
}
