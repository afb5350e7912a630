package com.raltato.usecase.directory

import android.os.Environment
import java.io.File

class GetProjectsDirectoryUseCase {

    /**
     * Resolved on each call; the folder is not created here.
     */
    fun getProjectsDirectory(): File {
        return File("${Environment.getExternalStorageDirectory()}/Topline Projects")
    }
}
