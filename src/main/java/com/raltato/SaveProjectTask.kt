/*
 * Saves a project described by a JSON metadata string and reports the outcome to the factory's
 * listener. Missing or unparsable JSON reports false at once. Otherwise each timed step saves one
 * kind of file and records its path: mix-down, metadata, voice tracks, external track and images.
 * The clear step then passes every recorded path to removeOldProjectFiles, so the list must be
 * complete before that step runs. True is reported only after clearing.
 */
package com.raltato

import com.raltato.models.Metadata
import com.raltato.utils.TimeLogger

import java.util.ArrayList
import java.util.concurrent.Callable

class SaveProjectTask(
        private val factory: FlutterCallFactory,
        private val json: String?
) : Callable<Any> {

    override fun call() {
        if (json == null) {
            factory.listener.saveProject(false)
            return
        }

        val metadata = Metadata.fromJson(json)

        // A null parse result counts as a failed save.
        if (metadata == null) {
            factory.listener.saveProject(false)
            return

        } else {
            val usedFilesPaths = ArrayList<String>()

            val id = metadata.id

            TimeLogger.perform("mixdown") {
                // blockingGet waits on this thread for the mix-down. A null file adds no path.
                factory.performMixDown(metadata).blockingGet()?.let { mixDownFile ->
                    usedFilesPaths.add(mixDownFile.path)
                }
            }

            TimeLogger.perform("metadata") {
                val metadataFile = factory.fileSaverUtils.saveMetadataFile(id, json)
                usedFilesPaths.add(metadataFile.path)
            }

            TimeLogger.perform("voice tracks") {
                // Voice tracks that no longer exist are skipped. The rest are saved with a channel
                // count of 1.
                factory.audio.tempStorage.voiceTrackFiles.forEach { voiceTrackFile ->
                    if (voiceTrackFile.exists()) {
                        val savedFile = factory.fileSaverUtils.saveAudioFile(voiceTrackFile, 1, id, voiceTrackFile.name)
                        usedFilesPaths.add(savedFile.path)
                    }
                }
            }

            TimeLogger.perform("audio track") {
                factory.audio.tempStorage.externalTrackFile?.let {
                    if (it.exists()) {
                        factory.copyExternalFile(it, id)?.let { audioFile ->
                            usedFilesPaths.add(audioFile.path)
                        }
                    }
                }
            }

            TimeLogger.perform("images") {
                metadata.photos.forEach { photo ->
                    val imageFile = factory.fileSaverUtils.getFileForSaving(metadata.id, photo)
                    // The path is recorded before the copy so that this image is kept when old
                    // files are cleared.
                    usedFilesPaths.add(imageFile.path)
                    factory.imageStorage.copyImage(factory.fileSaverUtils.getProjectDirectory(id), photo)
                }
            }

            TimeLogger.perform("clear") {
                val projectDirectory = factory.fileSaverUtils.getProjectDirectory(id)

                factory.removeOldProjectFiles(projectDirectory, usedFilesPaths)
            }

            factory.listener.saveProject(true)
        }
    }


}
