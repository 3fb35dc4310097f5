// Stand-in for the Flutter engine's plug-in interface: the engine attaches a plug-in with a binding
// that carries its messenger, and detaches it again.
package io.flutter.embedding.engine.plugins

import io.flutter.plugin.common.BinaryMessenger

interface FlutterPlugin {
    fun onAttachedToEngine(binding: FlutterPluginBinding)
    fun onDetachedFromEngine(binding: FlutterPluginBinding)

    /**
     * Unlike Flutter's binding, holds only the messenger.
     */
    class FlutterPluginBinding(val binaryMessenger: BinaryMessenger)
}
