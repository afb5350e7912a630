/*
 * Resolves a FlutterResults from the component's Koin instance registry, using the stored name,
 * scope and parameters.
 */
package com.raltato

import com.raltato.models.FlutterResults
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterDefinition
import org.koin.core.scope.Scope
import org.koin.standalone.KoinComponent

class FlutterCallFactoryInjectFlutterResults(
  val component: KoinComponent,
  val name: String,
  val scope: Scope?,
  val parameters: ParameterDefinition
) : () -> FlutterResults {
  /**
   * Every call performs a new registry lookup; nothing is cached in this class.
   */
  override fun invoke(): FlutterResults =
    component.getKoin().instanceRegistry
      .resolve<FlutterResults>(InstanceRequest(name, FlutterResults::class, scope, parameters))
}
