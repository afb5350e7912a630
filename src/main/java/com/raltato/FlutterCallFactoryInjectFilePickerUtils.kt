/*
 * Resolves a FilePickerUtils from the component's Koin instance registry, using the stored name,
 * scope and parameters.
 */
package com.raltato

import com.raltato.utils.FilePickerUtils
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterDefinition
import org.koin.core.scope.Scope
import org.koin.standalone.KoinComponent

class FlutterCallFactoryInjectFilePickerUtils(
  val component: KoinComponent,
  val name: String,
  val scope: Scope?,
  val parameters: ParameterDefinition
) : () -> FilePickerUtils {
  /**
   * Every call performs a new registry lookup; nothing is cached in this class.
   */
  override fun invoke(): FilePickerUtils =
    component.getKoin().instanceRegistry
      .resolve<FilePickerUtils>(InstanceRequest(name, FilePickerUtils::class, scope, parameters))
}
