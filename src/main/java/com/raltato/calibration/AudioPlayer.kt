package com.raltato.calibration

import android.content.Context
import android.media.MediaPlayer
import android.util.Log
import java.io.IOException

class AudioPlayer {

    private var mediaPlayer: MediaPlayer? = null

    fun play(context: Context, audioIdRes: Int) {
        try {
            // create returns null on failure, in which case start is skipped. The previous round's
            // player is released first.
            mediaPlayer?.release()
            mediaPlayer = MediaPlayer.create(context, audioIdRes)
            mediaPlayer?.start()
        } catch (e: IOException) {
            Log.e("AudioPlayer", "Error while playing audio.", e)
        }
    }

    fun stop() {
        // The player is released and then nulled, so a second stop does nothing and the next play
        // builds a new player.
        mediaPlayer?.apply {
            stop()
            reset()
            release()
        }
        mediaPlayer = null
    }
}
