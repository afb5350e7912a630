/*
 * Reports whether DriveService returns a non-null Drive client, checked on each subscription.
 */
package com.raltato.usecase.drive

import android.content.Context
import com.raltato.drive.DriveService
import io.reactivex.Single

class DriveIsConnectedUseCase {

    fun isConnected(context: Context): Single<Boolean> {
        return Single.fromCallable {
            DriveService.getDrive(context) != null
        }
    }
}
