// Stand-in for the file that the Flutter tool generates (io.flutter.plugins): it registers the
// Dart side's plugins, none of which run here.
package io.flutter.plugins

import io.flutter.plugin.common.PluginRegistry

object GeneratedPluginRegistrant {
    @JvmStatic
    fun registerWith(registry: PluginRegistry) = Unit
}
