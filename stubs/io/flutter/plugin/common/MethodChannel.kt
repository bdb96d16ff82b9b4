// Stand-in for Flutter's engine (not served by any registry here): a method channel that keeps
// its call handler in the messenger under the channel's name, where the Dart side finds it.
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

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        // This stores the raw handler, whereas Flutter's wraps it in a codec-decoding message
        // handler.
        messenger.handlers[name] = handler
    }
}
