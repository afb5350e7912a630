/*
 * Downloads a Drive project into a local folder named after the project id, under the projects
 * directory. The app folder is resolved first. Only when its id is present is the local folder
 * wiped, recreated and filled by DriveService, all synchronously before the Completable completes.
 */
package com.raltato.usecase.drive

import android.content.Context
import com.raltato.drive.DriveService
import com.raltato.usecase.directory.GetProjectsDirectoryUseCase
import io.reactivex.Completable
import java.io.File

class DriveFetchProjectUseCase {

    private val getAppFolderUseCase = DriveGetAppFolderUseCase()
    private val getProjectsDirectory = GetProjectsDirectoryUseCase()

    fun fetchProject(context: Context, projectId: String): Completable {
        return getAppFolderUseCase.getAppFolder(context).flatMapCompletable {
            it.value?.let { appFolderId ->
                val destination = getDestinationFolder(projectId)
                fetchProject(context, appFolderId, projectId, destination)
            }
            Completable.complete()
        }
    }

    private fun fetchProject(context: Context, appFolderId: String, projectId: String, destination: File) {
        DriveService.fetchProject(context, appFolderId, projectId, destination)
    }

    private fun getDestinationFolder(projectId: String): File {
        val destination = File("${getProjectsDirectory.getProjectsDirectory()}/$projectId")
        // Any existing local copy is removed first, so the fetched files replace it instead of
        // mixing with old ones.
        if (destination.exists()) destination.deleteRecursively()
        // mkdir creates only the last path segment, so the projects directory must already exist.
        destination.mkdir()
        return destination
    }
}
