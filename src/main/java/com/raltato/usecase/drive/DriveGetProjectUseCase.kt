/*
 * Looks up a project on Drive by id inside the app folder. It emits a result with no value when
 * the app folder id is missing.
 */
package com.raltato.usecase.drive

import android.content.Context
import com.raltato.drive.DriveService
import com.raltato.models.RxOptionalResult
import io.reactivex.Single

class DriveGetProjectUseCase {

    private val getAppFolderUseCase = DriveGetAppFolderUseCase()

    fun getProject(context: Context, projectId: String): Single<RxOptionalResult<com.google.api.services.drive.model.File>> {
        return getAppFolderUseCase.getAppFolder(context).flatMap {
            // This returns early, so Drive is not queried for the project without a folder id.
            val appFolderId = it.value ?: return@flatMap Single.just(emptyResult())
            // The lookup is wrapped so it runs on subscription in the downstream chain.
            Single.fromCallable {
                RxOptionalResult(DriveService.getProjectAsFile(context, appFolderId, projectId))
            }
        }
    }

    private fun emptyResult(): RxOptionalResult<com.google.api.services.drive.model.File> {
        return RxOptionalResult()
    }
}
