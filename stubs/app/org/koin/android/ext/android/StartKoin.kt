// Stand-in for Koin 1.0's Android start (org.koin.android.ext.android), which no registry serves:
// the given Context is what get<Context>() finds, and a new start replaces the previous one.
package org.koin.android.ext.android

import android.content.ComponentCallbacks
import android.content.Context
import org.koin.core.KoinContext
import org.koin.core.instance.InstanceRegistry
import org.koin.dsl.module.Module
import org.koin.standalone.StandAloneContext

fun ComponentCallbacks.startKoin(androidContext: Context, modules: List<Module>) {
    val registry = InstanceRegistry()
    registry.declare(Context::class, "") { androidContext }
    modules.forEach { it(registry) }
    StandAloneContext.koinContext = KoinContext(registry)
}
