/*
 * Reads the duration of the first track of a media source with MediaExtractor. The lookup runs on
 * the IO scheduler and the result is delivered on the Android main thread.
 */
package com.raltato.audio

import android.media.MediaExtractor
import android.media.MediaFormat
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.IOException

class AudioUtils {

    fun getAudioDuration(url: String): Single<Int> {
        return findDuration(url)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    private fun findDuration(url: String): Single<Int> = Single.fromCallable {
        val extractor = MediaExtractor()
        var result = 0
        try {
            extractor.setDataSource(url)
            val format = extractor.getTrackFormat(0)
            // KEY_DURATION is in microseconds, and integer division turns it into whole
            // milliseconds: 3_456_789 µs becomes 3456. An IOException leaves the result at 0.
            result = Math.round((format.getLong(MediaFormat.KEY_DURATION) / 1000).toFloat())
        } catch (ex: IOException) {
            ex.printStackTrace()
            extractor.release()
        }
        extractor.release()
        result
    }
}
