// Stand-in for Flutter's engine host (io.flutter.app.FlutterApplication of the v1 embedding).
// The real class starts the Flutter engine; here the Dart side is played by stubs/host.
package io.flutter.app

import android.app.Application

open class FlutterApplication : Application()
