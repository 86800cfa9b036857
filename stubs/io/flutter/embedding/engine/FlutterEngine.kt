// Stand-in for the Flutter embedding's FlutterEngine: it holds only the Dart side's messenger.
package io.flutter.embedding.engine

import io.flutter.plugin.common.BinaryMessenger

/**
 * Takes no Context, unlike Flutter's FlutterEngine, whose constructors all require one.
 */
class FlutterEngine {
    val dartExecutor = DartExecutor()

    class DartExecutor {
        val binaryMessenger = BinaryMessenger()
    }
}
