/*
 * Creates a new project folder on Drive inside the app folder, after first deleting any project
 * with the same id. The app folder id comes from DriveGetAppFolderUseCase. If no id is available,
 * the Single emits a result with no value and nothing is deleted or created.
 */
package com.raltato.usecase.drive

import android.content.Context
import com.raltato.drive.DriveService
import com.raltato.models.RxOptionalResult
import io.reactivex.Single

class DriveCreateProjectFolderUseCase {

    private val getAppFolderUseCase = DriveGetAppFolderUseCase()
    private val deleteProjectUseCase = DriveDeleteProjectUseCase()

    fun createProjectFolder(context: Context, projectId: String): Single<RxOptionalResult<String>> {
        return getAppFolderUseCase.getAppFolder(context).flatMap { appFolderId ->
            appFolderId.value?.let {
                // This blocks until the deletion finishes, so the folder is created only after the
                // old project is gone.
                deleteProjectUseCase.deleteProject(context, projectId).blockingGet()
                return@flatMap Single.just(createProject(context, it, projectId))
            } ?: return@flatMap Single.just(emptyResult())
        }
    }

    private fun createProject(context: Context, appFolderId: String, projectId: String): RxOptionalResult<String> {
        return RxOptionalResult(DriveService.createProject(context, appFolderId, projectId))
    }

    private fun emptyResult(): RxOptionalResult<String> {
        return RxOptionalResult()
    }
}
