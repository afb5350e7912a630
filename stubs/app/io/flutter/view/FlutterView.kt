// Stand-in for Flutter's engine host (io.flutter.view.FlutterView): the messenger between the
// platform side and the Dart side. Calls from Dart reach the handler registered for their channel
// name; what the platform invokes goes to whatever plays the Dart side (stubs/host).
package io.flutter.view

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class FlutterView : BinaryMessenger {
    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    /** Receives each call the platform side invokes on a channel. */
    var dartSide: (channel: String, call: MethodCall) -> Unit = { _, _ -> }

    override fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    override fun invokeOnDartSide(channel: String, call: MethodCall) = dartSide(channel, call)

    /** A call sent by the Dart side on [channel]; an unregistered channel is not implemented. */
    fun callFromDart(channel: String, call: MethodCall, result: MethodChannel.Result) {
        val handler = handlers[channel] ?: return result.notImplemented()
        // As Flutter does, an exception thrown by the handler is answered as an error.
        try {
            handler.onMethodCall(call, result)
        } catch (e: RuntimeException) {
            result.error("error", e.message, null)
        }
    }
}
