/*
 * Deletes the temporary mix-down file from its shared box, which must already hold a file.
 */
package com.raltato

import java.io.File
import kotlin.jvm.internal.Ref

class DeleteMixDownTmpAction(
  val mixDownTmpFile: Ref.ObjectRef<File?>
) : () -> Unit {
  override fun invoke() {
    mixDownTmpFile.element!!.delete()
  }
}
