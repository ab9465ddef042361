/*
 * Connects a StorylyMonetizationFlutter instance to the Flutter plugin lifecycle. The instance is
 * built when the engine attaches, from the engine's binary messenger and the engine itself. It
 * then takes the current activity as its context on each activity attach and reattach. The detach
 * callbacks are empty.
 */
package com.fentavio.storyly.storyly_monetization_flutter

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding

class StorylyMonetizationFlutterPlugin : FlutterPlugin, ActivityAware {
  /**
   * lateinit, so onAttachedToEngine must run before either activity callback, or reading this
   * property throws UninitializedPropertyAccessException.
   */
  private lateinit var storylyMonetizationFlutter: StorylyMonetizationFlutter

  override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    storylyMonetizationFlutter =
        StorylyMonetizationFlutter(
            binding.getBinaryMessenger(),
            binding.getFlutterEngine(),
        )
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {}

  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    // The context is set here and again when the activity is recreated after a configuration change.
    storylyMonetizationFlutter.context = binding.activity
  }

  override fun onDetachedFromActivityForConfigChanges() {}

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    storylyMonetizationFlutter.context = binding.activity
  }

  override fun onDetachedFromActivity() {}
}
