// Stand-in for Flutter's BinaryMessenger. It plays the Dart side: call() runs a method on a
// channel's Kotlin handler and gives the reply, and toDart records what Kotlin invokes on Dart.
package io.flutter.plugin.common

class BinaryMessenger {
    val handlers = HashMap<String, MethodChannel.MethodCallHandler>()
    val toDart = ArrayList<String>()

    /** The reply of the Kotlin handler, or NOT_IMPLEMENTED. */
    fun call(channel: String, method: String, arguments: Any? = null): Any? {
        var reply: Any? = null
        // getValue throws for a channel with no handler, while Flutter's messenger replies empty
        // in that case.
        handlers.getValue(channel).onMethodCall(MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) { reply = result }
            override fun notImplemented() { reply = NOT_IMPLEMENTED }
        })
        return reply
    }

    companion object {
        const val NOT_IMPLEMENTED = "notImplemented"
    }
}
