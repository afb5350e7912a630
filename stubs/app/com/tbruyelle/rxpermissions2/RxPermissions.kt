// Replacement for RxPermissions (com.tbruyelle.rxpermissions2), which no registry serves. It asks
// Android for the permissions that are not granted yet; the answer of the system's dialog is the
// state the device then reports (under Robolectric, what the host grants or denies).
package com.tbruyelle.rxpermissions2

import android.app.Activity
import android.content.pm.PackageManager
import io.reactivex.Observable

class RxPermissions(private val activity: Activity) {

    fun request(vararg permissions: String): Observable<Boolean> = Observable.fromCallable {
        val missing = permissions.filterNot(::isGranted)
        if (missing.isNotEmpty()) {
            activity.requestPermissions(missing.toTypedArray(), REQUEST_CODE)
        }
        missing.all(::isGranted)
    }

    private fun isGranted(permission: String) =
        activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    private companion object {
        const val REQUEST_CODE = 42
    }
}
