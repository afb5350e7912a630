/*
 * Mixes the tracks at the picked file's channel count, blocking until done, and stores the
 * temporary result in the shared box.
 */
package com.raltato

import java.io.File
import kotlin.jvm.internal.Ref

class MixDownTracksAction(
  val performMixDown: PerformMixDownTask,
  val mixDownTmpFile: Ref.ObjectRef<File?>
) : () -> Unit {
  override fun invoke() {
    mixDownTmpFile.element = performMixDown.factory.audio.trackMixer
      .mixTracks(
        performMixDown.factory.pickedFileChannelCount
      )
      .blockingGet()
  }
}
