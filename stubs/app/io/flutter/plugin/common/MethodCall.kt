// Stand-in for Flutter's engine host (io.flutter.plugin.common.MethodCall): a method name and its
// arguments as the Dart side sends them, a map for the calls this app receives.
package io.flutter.plugin.common

class MethodCall(val method: String, val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}
