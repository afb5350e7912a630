/*
 * Groups the recorder, player, mixer, storage and helper objects with device latency and waveform
 * view height in one mutable holder, so they can be passed around together.
 */
package com.raltato.models

import com.raltato.audio.AudioStorage
import com.raltato.audio.AudioUtils
import com.raltato.audio.mixdown.TrackMixer
import com.raltato.audio.playing.AudioPlayer
import com.raltato.audio.recording.AudioRecorder
import com.raltato.audio.recording.WaveformCalculator

/** This class contains instances of Audio library classes */
class AudioContainer {
    /**
     * Reading any lateinit field before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    lateinit var recorder: AudioRecorder
    lateinit var player: AudioPlayer
    lateinit var trackMixer: TrackMixer
    var waveformCalculator = WaveformCalculator(true)
    var audioUtils = AudioUtils()
    lateinit var tempStorage: AudioStorage
    var deviceLatency = 0.0
    var waveformViewHeight = 0
}
