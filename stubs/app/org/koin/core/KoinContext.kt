// Stand-in for Koin 1.0 (org.koin.core.KoinContext), which no registry serves: the context that a
// KoinComponent's getKoin() answers, holding the instance registry of the last start.
package org.koin.core

import org.koin.core.instance.InstanceRegistry

class KoinContext(val instanceRegistry: InstanceRegistry)
