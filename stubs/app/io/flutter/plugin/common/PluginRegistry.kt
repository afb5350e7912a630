// Stand-in for Flutter's engine host (io.flutter.plugin.common.PluginRegistry).
package io.flutter.plugin.common

interface PluginRegistry
