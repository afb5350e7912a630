// Stand-in for Flutter's engine host (io.flutter.plugin.common.MethodChannel): a named channel
// over a messenger, carrying calls from Dart to the handler and from the platform to Dart.
package io.flutter.plugin.common

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) = messenger.setMethodCallHandler(name, handler)

    fun invokeMethod(method: String, arguments: Any?) =
        messenger.invokeOnDartSide(name, MethodCall(method, arguments))
}
