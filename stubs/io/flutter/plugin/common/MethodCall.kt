// Stand-in for Flutter's engine (not served by any registry here): one call from the Dart side.
package io.flutter.plugin.common

class MethodCall(val method: String, val arguments: Any?)
