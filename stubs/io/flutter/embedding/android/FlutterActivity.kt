// Stand-in for the Flutter embedding's FlutterActivity: no engine runs here. As Flutter does,
// onCreate creates the engine and hands it to configureFlutterEngine.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    lateinit var flutterEngine: FlutterEngine

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        flutterEngine = FlutterEngine()
        configureFlutterEngine(flutterEngine)
    }

    /**
     * Empty here, while Flutter's own version registers the generated plugins.
     */
    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}
}
