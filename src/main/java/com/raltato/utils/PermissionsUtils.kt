/*
 * Wraps RxPermissions requests for audio recording, storage and location permissions; each call
 * returns an Observable of the request outcome. The RxPermissions instance is built lazily, so the
 * activity is used only on the first request.
 */
package com.raltato.utils

import android.Manifest
import android.app.Activity
import com.tbruyelle.rxpermissions2.RxPermissions
import io.reactivex.Observable

class PermissionsUtils(private val activity: Activity) {
    private val rxPermissions by lazy { RxPermissions(activity) }

    fun checkAudioPermission(): Observable<Boolean> {
        return rxPermissions.request(
            Manifest.permission.RECORD_AUDIO
        )
    }

    fun checkStoragePermission(): Observable<Boolean> {
        return rxPermissions.request(
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
    }

    /**
     * Both permissions go in one request, which yields a single Boolean that is true only when
     * both are granted.
     */
    fun checkStorageAndRecordingPermission(): Observable<Boolean> {
        return rxPermissions.request(
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO
        )
    }

    fun checkLocationPermission(): Observable<Boolean> {
        return rxPermissions.request(
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
        )
    }
}
