// Stand-in for Koin 1.0 (org.koin.standalone), which no registry serves: components read from the
// context of the last start.
package org.koin.standalone

import org.koin.core.KoinContext
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterDefinition
import org.koin.core.parameter.emptyParameterDefinition
import org.koin.core.scope.Scope

object StandAloneContext {
    lateinit var koinContext: KoinContext
}

interface KoinComponent {
    fun getKoin(): KoinContext = StandAloneContext.koinContext
}

inline fun <reified T : Any> KoinComponent.inject(
    name: String = "",
    scope: Scope? = null,
    noinline parameters: ParameterDefinition = emptyParameterDefinition()
): Lazy<T> = lazy { getKoin().instanceRegistry.resolve<T>(InstanceRequest(name, T::class, scope, parameters)) }
