// Stand-in for Koin 1.0 (org.koin.dsl.module), which no registry serves: a module is a set of
// single definitions declared into a registry at start.
package org.koin.dsl.module

import org.koin.core.instance.InstanceRegistry
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterList
import org.koin.core.parameter.emptyParameterDefinition

typealias Module = (InstanceRegistry) -> Unit

class ModuleDefinition(val registry: InstanceRegistry) {
    inline fun <reified T : Any> single(name: String = "", noinline definition: (ParameterList) -> T) =
        registry.declare(T::class, name, definition)

    inline fun <reified T : Any> get(name: String = ""): T =
        registry.resolve(InstanceRequest(name, T::class, null, emptyParameterDefinition()))
}

fun module(definition: ModuleDefinition.() -> Unit): Module = { registry -> ModuleDefinition(registry).definition() }
