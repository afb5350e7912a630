// Stand-in for Flutter's engine host (io.flutter.app.FlutterActivity of the v1 embedding): an
// Activity that owns a FlutterView, through which method channels reach the Dart side, and that
// serves as the plugin registry for GeneratedPluginRegistrant.
package io.flutter.app

import android.app.Activity
import io.flutter.plugin.common.PluginRegistry
import io.flutter.view.FlutterView

open class FlutterActivity : Activity(), PluginRegistry {
    val flutterView = FlutterView()
}
