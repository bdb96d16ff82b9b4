// Stand-in for Flutter's engine (not served by any registry here): an event channel that keeps
// its stream handler in the messenger under the channel's name, where the Dart side finds it.
package io.flutter.plugin.common

class EventChannel(private val messenger: BinaryMessenger, private val name: String) {

    interface StreamHandler {
        fun onListen(arguments: Any?, events: EventSink?)
        fun onCancel(arguments: Any?)
    }

    /**
     * Lacks the endOfStream method Flutter's sink has.
     */
    interface EventSink {
        fun success(event: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
    }

    fun setStreamHandler(handler: StreamHandler?) {
        messenger.handlers[name] = handler
    }
}
