package com.fentavio.storyly.storyly_monetization_flutter

import android.content.Context
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.BinaryMessenger

/**
 * The monetization plugin's side of the engine: the messenger and engine it was attached to, and
 * the activity it shows ads in once one is attached.
 */
class StorylyMonetizationFlutter(
    val messenger: BinaryMessenger,
    val flutterEngine: FlutterEngine,
) {
    var context: Context? = null
}
