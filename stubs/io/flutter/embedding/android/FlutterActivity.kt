// Stand-in for Flutter's engine (not served by any registry here): an activity that makes an
// engine on create, keeps it where the Dart side can reach it, and hands it to
// configureFlutterEngine.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    var flutterEngine: FlutterEngine? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val engine = FlutterEngine()
        flutterEngine = engine
        configureFlutterEngine(engine)
    }

    /**
     * This body is empty, whereas Flutter's version registers the app's generated plugins.
     */
    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}
}
