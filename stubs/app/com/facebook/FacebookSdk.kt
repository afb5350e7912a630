// Stand-in for the Facebook SDK (com.facebook), an ad and analytics service that is not rebuilt
// here.
package com.facebook

object FacebookSdk {
    @JvmStatic
    fun fullyInitialize() = Unit
}
