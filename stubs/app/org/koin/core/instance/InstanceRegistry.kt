// Stand-in for Koin 1.0 (org.koin.core.instance), which no registry serves: a small registry of
// single definitions, each made once on its first request.
package org.koin.core.instance

import org.koin.core.parameter.ParameterDefinition
import org.koin.core.parameter.ParameterList
import org.koin.core.scope.Scope
import kotlin.reflect.KClass

data class InstanceRequest(
    val name: String = "",
    val clazz: KClass<*>,
    val scope: Scope? = null,
    val parameters: ParameterDefinition
)

class InstanceRegistry {
    private class Single(val definition: (ParameterList) -> Any) {
        var instance: Any? = null
    }

    private val singles = HashMap<Pair<KClass<*>, String>, Single>()

    fun declare(clazz: KClass<*>, name: String, definition: (ParameterList) -> Any) {
        singles[clazz to name] = Single(definition)
    }

    /**
     * The request's scope is ignored and every definition is a single, unlike Koin 1.0, which also
     * resolves factory and scoped definitions.
     */
    @Suppress("UNCHECKED_CAST")
    @Synchronized
    fun <T> resolve(request: InstanceRequest): T {
        val single = singles[request.clazz to request.name]
            ?: throw IllegalStateException("No definition found for ${request.clazz} '${request.name}'")
        return (single.instance ?: single.definition(request.parameters()).also { single.instance = it }) as T
    }
}
