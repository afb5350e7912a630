/*
 * Backs up a project's photos into the external cache directory and restores them one at a time.
 * cacheImages copies each listed file there, overwriting. copyImage later copies one cached file
 * into a project folder and then deletes the cached copy.
 */
package com.raltato.utils

import android.content.Context
import android.os.Environment
import com.raltato.constants.APP_PROJECT_DIRECTORY_NAME
import java.io.File

class ImageStorage(private val context: Context) {
    fun cacheImages(projectId: String, photos: List<String>?) {
        val projectDir = getProjectDirPath(projectId)
        // A missing or unreadable project folder returns early; a null photo list copies nothing.
        val filesInFolder = File(projectDir).listFiles() ?: return
        for(file: File in filesInFolder) {
            if(photos?.contains(file.name) == true)
            {
                file.copyTo(getTempFile(file.name), true)
            }
        }
    }

    fun copyImage(projectDirectory: File, fileName: String) {
        val tempFile = getTempFile(fileName)
        val newFile = File(projectDirectory, fileName)
        if(tempFile.exists())
        {
            tempFile.copyTo(newFile, true)
        }
        tempFile.delete()
    }

    private fun getTempFile(fileName: String): File {
        return File(context.externalCacheDir, fileName)
    }

    private fun getProjectDirPath(projectId: String): String {
        return "${Environment.getExternalStorageDirectory().path}/$APP_PROJECT_DIRECTORY_NAME/${projectId}"
    }

}
