// Stand-in for Flutter's engine host (io.flutter.plugin.common.BinaryMessenger), reduced to
// method calls: no message encoding happens between the two sides here.
package io.flutter.plugin.common

interface BinaryMessenger {
    fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?)
    fun invokeOnDartSide(channel: String, call: MethodCall)
}
