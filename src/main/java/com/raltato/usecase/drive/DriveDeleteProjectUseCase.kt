/*
 * Deletes a project on Drive inside the app folder. The Completable completes normally even when
 * no app folder id is available.
 */
package com.raltato.usecase.drive

import android.content.Context
import com.raltato.drive.DriveService
import io.reactivex.Completable

class DriveDeleteProjectUseCase {

    private val getAppFolderUseCase = DriveGetAppFolderUseCase()

    fun deleteProject(context: Context, projectId: String): Completable {
        return getAppFolderUseCase.getAppFolder(context).flatMapCompletable {
            it.value?.let { appFolderId ->
                DriveService.deleteProject(context, appFolderId, projectId)
            }
            // The deletion above runs synchronously inside this lambda, so completion is signalled
            // only after it returns.
            Completable.complete()
        }
    }
}
