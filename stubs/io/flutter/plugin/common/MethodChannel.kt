// Stand-in for the Flutter engine's method channel: it hands its handler to the messenger under
// the channel's name.
package io.flutter.plugin.common

/**
 * Unlike Flutter's channel, uses no codec, so calls and results pass unencoded.
 */
class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun setMethodCallHandler(handler: MethodCallHandler?) {
        messenger.setMethodCallHandler(name, handler)
    }

    interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }
}
