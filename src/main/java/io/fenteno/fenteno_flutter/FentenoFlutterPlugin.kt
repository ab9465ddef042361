/*
 * When attached to an engine, registers one factory, so Dart views of type native_view are built
 * by NativeViewFactory with that engine's messenger.
 */
package io.fenteno.fenteno_flutter

import io.flutter.embedding.engine.plugins.FlutterPlugin

/**
 * Lets Dart embed the SDK's native views: registers [NativeViewFactory] under [VIEW_TYPE].
 */
class FentenoFlutterPlugin : FlutterPlugin {

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        binding.platformViewRegistry.registerViewFactory(
            VIEW_TYPE,
            NativeViewFactory(binding.binaryMessenger)
        )
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {}

    companion object {
        /**
         * Dart must pass exactly this string as the view type for the factory to be used.
         */
        const val VIEW_TYPE = "native_view"
    }
}
