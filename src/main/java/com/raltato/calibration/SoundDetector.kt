/*
 * Listens to the default microphone and fires a callback once, on the first buffer louder than -60
 * dB SPL. Each start opens a new dispatcher at 22050 Hz with 1024-sample buffers, about 46 ms
 * each, running on its own thread. Buffers pass through the SilenceDetector first and then through
 * process. A detection stops the dispatcher, whose completion interrupts and drops the thread.
 */
package com.raltato.calibration

import be.tarsos.dsp.AudioDispatcher
import be.tarsos.dsp.AudioEvent
import be.tarsos.dsp.AudioProcessor
import be.tarsos.dsp.SilenceDetector
import be.tarsos.dsp.io.android.AudioDispatcherFactory

class SoundDetector : AudioProcessor {

    companion object {
        const val DEFAULT_DISPATCHER_BUFFER = 1024
        const val DEFAULT_DISPATCHER_SAMPLE_RATE = 22050
        const val AUDIO_EVENT_OVERLAP = 0
        const val NON_SILENCE_THRESHOLD = -60

        const val DETECTOR_THREAD_NAME = "Detector thread"
    }

    private var dispatcher: AudioDispatcher? = null
    private var silenceDetector: SilenceDetector = SilenceDetector()
    private var soundDetectedListener: OnSoundDetectedListener? = null
    private var detectorThread: Thread? = null

    fun start() {
        // Stops a dispatcher from an earlier round that is still running before replacing it.
        stopDispatcher()

        dispatcher = AudioDispatcherFactory.fromDefaultMicrophone(
            DEFAULT_DISPATCHER_SAMPLE_RATE,
            DEFAULT_DISPATCHER_BUFFER,
            AUDIO_EVENT_OVERLAP
        )

        // SilenceDetector must be added before this processor, so that currentSPL reflects the
        // buffer being processed.
        dispatcher?.addAudioProcessor(silenceDetector)
        dispatcher?.addAudioProcessor(this)

        detectorThread = Thread(dispatcher, DETECTOR_THREAD_NAME)
        detectorThread?.start()
    }

    fun setOnSoundDetectedListener(onSoundDetected: () -> Unit) {
        this.soundDetectedListener = object : OnSoundDetectedListener {
            override fun onSoundDetected() {
                onSoundDetected()
            }
        }
    }

    override fun process(audioEvent: AudioEvent?): Boolean {
        if (silenceDetector.currentSPL() > NON_SILENCE_THRESHOLD) {
            soundDetectedListener?.onSoundDetected()
            dispatcher?.stop()
        }
        // Returning true keeps the buffer moving through the chain.
        return true
    }

    override fun processingFinished() {
        detectorThread?.interrupt()
        detectorThread = null
    }

    private fun stopDispatcher() {
        if (dispatcher?.isStopped == false) {
            dispatcher?.stop()
        }
    }

    fun finish() {
        stopDispatcher()
        dispatcher = null
    }

    interface OnSoundDetectedListener {
        fun onSoundDetected()
    }
}
