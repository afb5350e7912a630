/*
 * Resolves the Drive app folder id. It looks up the existing folder and creates one when the
 * lookup returns null, each time the Single is subscribed.
 */
package com.raltato.usecase.drive

import android.content.Context
import com.raltato.drive.DriveService
import com.raltato.models.RxOptionalResult
import io.reactivex.Single

class DriveGetAppFolderUseCase {

    fun getAppFolder(context: Context): Single<RxOptionalResult<String>> {
        return Single.fromCallable {
            DriveService.getAppFolderId(context)?.let {
                return@fromCallable RxOptionalResult(it)
            } ?: return@fromCallable RxOptionalResult(DriveService.createAppFolder(context))
        }
    }
}
