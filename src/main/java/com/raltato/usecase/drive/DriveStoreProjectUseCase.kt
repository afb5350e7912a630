/*
 * Uploads a local project to Drive. Projects without metadata are skipped. Otherwise the app
 * folder is resolved, any previous copy is removed, the project folder is recreated, and the files
 * at the project's path are sent. Every step runs synchronously with blocking calls inside one
 * lambda, on whatever thread subscribes to the app-folder Single.
 */
package com.raltato.usecase.drive

import android.content.Context
import com.raltato.drive.DriveService
import com.raltato.models.Project
import io.reactivex.Completable
import java.io.File

class DriveStoreProjectUseCase {

    private val getAppFolderUseCase = DriveGetAppFolderUseCase()
    private val getProjectUseCase = DriveGetProjectUseCase()
    private val createProjectFolderUseCase = DriveCreateProjectFolderUseCase()
    private val deleteProjectUseCase = DriveDeleteProjectUseCase()

    fun storeProject(context: Context, project: Project): Completable {
        // The metadata id becomes the Drive project id. A project with null metadata completes
        // without contacting Drive.
        return project.metadata?.let {
            storeProject(context, it.id, project.path)
        } ?: kotlin.run {
            Completable.complete()
        }
    }

    private fun storeProject(context: Context, projectId: String, projectPath: String): Completable {
        return getAppFolderUseCase.getAppFolder(context).flatMapCompletable {
            return@flatMapCompletable it.value?.let { appFolderId ->
                getProjectUseCase.getProject(context, projectId).blockingGet()?.let {
                    deleteProjectUseCase.deleteProject(context, projectId).blockingAwait()
                }
                // The code waits for the folder creation so that it finishes before any files are
                // sent.
                createProjectFolderUseCase.createProjectFolder(context, projectId).blockingGet()
                sendProjectFiles(context, appFolderId, projectId, projectPath)
                Completable.complete()
            } ?: kotlin.run {
                Completable.complete()
            }
        }
    }

    private fun sendProjectFiles(context: Context, appFolderId: String, projectId: String, projectPath: String) {
        DriveService.sendProjectFiles(context, appFolderId, projectId, File(projectPath))
    }
}
