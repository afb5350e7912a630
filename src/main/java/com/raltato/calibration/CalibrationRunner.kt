/*
 * Measures audio round-trip latency by playing a beep and timing how long the microphone takes to
 * hear a sound. Each of five rounds starts the SoundDetector and plays the beep a second later,
 * stamping recordStartTime. The detector callback, on its own thread, subtracts that stamp and
 * appends the result to latenciesList. When the rounds end, plausible latencies are averaged and
 * passed to the listener.
 */
package com.raltato.calibration

import android.content.Context
import android.util.Log
import com.raltato.R
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

class CalibrationRunner(private val context: Context) {

    companion object {
        const val TAG = "CalibrationRunner"

        // Number of repeats of test sequence.
        const val REPEAT_NUMBER: Int = 5
        // In seconds.
        const val REPEAT_INTERVAL = 3L // seconds
        // How much later sound will be played after test sequence start. In seconds.
        const val PLAYING_SOUND_DELAY = 1L
        // In milliseconds.
        const val OUTLIER_THRESHOLD = 400 // ms
    }

    private val disposables = CompositeDisposable()
    private var soundDetector: SoundDetector? = SoundDetector()
    private var audioPlayer: AudioPlayer? = AudioPlayer()

    // Set on the delay thread, read on the detector thread, read and cleared on the main thread.
    @Volatile
    private var recordStartTime: Long = 0L
    private var latenciesList: MutableList<Long> = CopyOnWriteArrayList()
    private var calibrationFinishedListener: OnCalibrationFinishedListener? = null
    private var calibrationNumber = 0

    init {
        soundDetector?.setOnSoundDetectedListener {
            detectLatency()
        }
    }

    fun run() {
        // interval first fires after 3 s, so rounds run at 3, 6, 9, 12 and 15 s; the value 5 at 18
        // s fails takeWhile and triggers doOnComplete.
        val disposable = Observable
            .interval(REPEAT_INTERVAL, TimeUnit.SECONDS)
            .takeWhile { it < REPEAT_NUMBER }
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext {
                soundDetector?.start()
                playDelayedSound()
                calibrationNumber++
            }
            .doOnComplete {
                val finalLatency = getFinalLatency()

                when {
                    // average of an empty list is NaN, so a run with no usable measurement reports
                    // 0.
                    finalLatency.isNaN() -> calibrationFinishedListener?.onCalibrationFinished(0)
                    else -> calibrationFinishedListener?.onCalibrationFinished(finalLatency.toInt())
                }

                Log.i(TAG, "FINAL LATENCY: $finalLatency")
            }
            .subscribe()
        disposables.add(disposable)
    }

    private fun playDelayedSound() {
        val disposable = Single.just(true)
            .delay(PLAYING_SOUND_DELAY, TimeUnit.SECONDS)
            .doOnSuccess {
                audioPlayer?.play(context, R.raw.beep)
                recordStartTime = System.currentTimeMillis()
            }
            .subscribe()
        disposables.add(disposable)
    }

    private fun detectLatency() {
        // If sound is heard before this round's beep, recordStartTime is still 0, so the result is
        // the whole epoch time, which the outlier filter drops.
        val latency = System.currentTimeMillis() - recordStartTime

        latenciesList.add(latency)
        // The reset means a second detection without a new beep also yields an out-of-range value.
        recordStartTime = 0

        Log.i(TAG, "LATENCY: $latency")
    }

    private fun getFinalLatency(): Double {
        return latenciesList.filter {
            it in 1..(OUTLIER_THRESHOLD - 1) // Exclude non-positive values and outliers at or above OUTLIER_THRESHOLD.
        }.average()
    }

    fun stop() {
        latenciesList.clear()
        audioPlayer?.stop()
        soundDetector?.finish()
        // Disposing the pending interval and delay subscriptions also prevents doOnComplete, so no
        // result is reported after stop.
        disposables.clear()
    }

    fun setOnCalibrationFinishedListener(onCalibrationFinished: (Int) -> Unit) {
        this.calibrationFinishedListener = object : OnCalibrationFinishedListener {
            override fun onCalibrationFinished(latency: Int) {
                onCalibrationFinished(latency)
            }
        }
    }

    interface OnCalibrationFinishedListener {
        fun onCalibrationFinished(latency: Int)
    }
}
