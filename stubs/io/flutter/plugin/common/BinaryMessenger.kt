// Stand-in for Flutter's engine (not served by any registry here): each channel's handler, kept
// under the channel's name; the Dart side looks its channels up here.
package io.flutter.plugin.common

class BinaryMessenger {
    /**
     * Flutter's messenger sends messages; this one only stores handlers.
     */
    val handlers = HashMap<String, Any?>()
}
