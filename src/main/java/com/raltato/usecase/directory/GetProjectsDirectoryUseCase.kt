/*
 * Builds the projects directory path from the external storage root and
 * APP_PROJECT_DIRECTORY_NAME, without creating it.
 */
package com.raltato.usecase.directory

import android.os.Environment
import com.raltato.constants.APP_PROJECT_DIRECTORY_NAME
import java.io.File

class GetProjectsDirectoryUseCase {

    fun getProjectsDirectory(): File {
        return File("${Environment.getExternalStorageDirectory()}/$APP_PROJECT_DIRECTORY_NAME")
    }
}
