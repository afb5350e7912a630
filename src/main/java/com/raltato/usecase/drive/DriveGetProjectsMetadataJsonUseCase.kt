/*
 * Fetches the projects' metadata as JSON strings from the app folder. It emits an empty list when
 * no app folder id is available.
 */
package com.raltato.usecase.drive

import android.content.Context
import com.raltato.drive.DriveService
import io.reactivex.Single

class DriveGetProjectsMetadataJsonUseCase {

    private val getAppFolderUseCase = DriveGetAppFolderUseCase()

    fun getProjectsMetadataJson(context: Context): Single<List<String>> {
        return getAppFolderUseCase.getAppFolder(context).flatMap { appFolderId ->
            return@flatMap appFolderId.value?.let { appFolder ->
                Single.fromCallable {
                    // This runs lazily on subscription, after the app folder id has been resolved.
                    return@fromCallable DriveService.getProjectsMetadataJson(context, appFolder)
                }
            } ?: kotlin.run { Single.just(emptyList<String>()) }
        }
    }
}
