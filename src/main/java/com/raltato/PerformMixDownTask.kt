/*
 * Produces the project's mixed-down audio file, returning null when there is nothing to save. With
 * no voice tracks, the external track is saved directly. Otherwise three timed steps run in order
 * and share the temporary-file holder and the result holder.
 */
package com.raltato

import com.raltato.models.Metadata
import com.raltato.utils.TimeLogger

import java.io.File
import java.util.concurrent.Callable

import kotlin.jvm.internal.Ref

class PerformMixDownTask(
        val factory: FlutterCallFactory,
        val metadata: Metadata
) : Callable<File?> {

    override fun call(): File? {
        // Shared holders so the timed steps can hand their results back
        val mixDownFile = Ref.ObjectRef<File?>()

        // With no voice tracks there is nothing to mix, so the external track, if any, is saved
        // with the picked channel count.
        if (factory.audio.tempStorage.voiceTrackFiles.isEmpty()) {
            factory.audio.tempStorage.externalTrackFile?.let {
                mixDownFile.element = factory.fileSaverUtils.saveAudioFile(it, factory.pickedFileChannelCount, metadata.id, metadata.name)
            }

        } else {
            val mixDownTmpFile = Ref.ObjectRef<File?>()

            TimeLogger.perform("performMixDown, mixDownTmpFile", MixDownTracksAction(this, mixDownTmpFile))
            TimeLogger.perform("performMixDown, mixDownFile", SaveMixDownAction(this, mixDownFile, mixDownTmpFile))
            TimeLogger.perform("performMixDown, delete", DeleteMixDownTmpAction(mixDownTmpFile))
        }

        // This is still null when neither branch set the holder.
        return mixDownFile.element
    }

}
