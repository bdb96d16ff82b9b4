// Stand-in for Flutter's engine (not served by any registry here): the engine and its Dart
// executor, reduced to the messenger that the channels are registered on.
package io.flutter.embedding.engine

import io.flutter.plugin.common.BinaryMessenger

/**
 * Needs no Context, unlike Flutter's engine.
 */
class FlutterEngine {
    val dartExecutor = DartExecutor()

    class DartExecutor {
        val binaryMessenger = BinaryMessenger()
    }
}
