// Stand-in for Flutter's MethodChannel: a named channel on the stand-in messenger.
package io.flutter.plugin.common

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    /**
     * Lacks Flutter's error(code, message, details), so handlers cannot report errors through this
     * stub.
     */
    interface Result {
        fun success(result: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler) {
        messenger.handlers[name] = handler
    }

    /** A call from Kotlin to Dart, recorded as "channel method arguments". */
    fun invokeMethod(method: String, arguments: Any?) {
        messenger.toDart.add("$name $method $arguments")
    }
}
