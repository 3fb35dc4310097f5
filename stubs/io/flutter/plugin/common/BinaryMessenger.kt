// Stand-in for the Flutter engine's messenger: it keeps the handler that a channel registers under
// its name and delivers the host's method calls to it. Only what the plug-in and its host use.
package io.flutter.plugin.common

class BinaryMessenger {
    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /** Delivers the call to the handler on [channel]; false when none is registered there. */
    fun send(channel: String, call: MethodCall, result: MethodChannel.Result): Boolean {
        // Unlike Flutter's messenger, hands the call over at once, unencoded.
        val handler = handlers[channel] ?: return false
        handler.onMethodCall(call, result)
        return true
    }
}
