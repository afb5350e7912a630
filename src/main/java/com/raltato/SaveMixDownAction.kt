/*
 * Saves the temporary mix-down under the metadata's id and name at the picked channel count,
 * storing the result in a shared box; the temporary box must be filled first.
 */
package com.raltato

import java.io.File
import kotlin.jvm.internal.Ref

class SaveMixDownAction(
  val performMixDown: PerformMixDownTask,
  val mixDownFile: Ref.ObjectRef<File?>,
  val mixDownTmpFile: Ref.ObjectRef<File?>
) : () -> Unit {
  override fun invoke() {
    mixDownFile.element = performMixDown.factory.fileSaverUtils.saveAudioFile(
      mixDownTmpFile.element!!,
      performMixDown.factory.pickedFileChannelCount,
      performMixDown.metadata.id,
      performMixDown.metadata.name
    )
  }
}
