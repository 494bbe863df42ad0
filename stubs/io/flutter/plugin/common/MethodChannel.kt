// Stand-in for Flutter's method channels: a caller plays the Dart side through BinaryMessenger.send.
package io.flutter.plugin.common

class MethodCall(val method: String, val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}

class BinaryMessenger {
    internal val handlers = HashMap<String, (MethodCall, MethodChannel.Result) -> Unit>()

    /**
     * The handler runs at once, without encoding; Flutter's send carries encoded bytes and a
     * binary reply.
     */
    fun send(channel: String, call: MethodCall, result: MethodChannel.Result) =
        handlers[channel]?.invoke(call, result) ?: result.notImplemented()
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: (MethodCall, Result) -> Unit) {
        messenger.handlers[name] = handler
    }
}
