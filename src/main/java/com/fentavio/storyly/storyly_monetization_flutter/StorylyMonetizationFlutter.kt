package com.fentavio.storyly.storyly_monetization_flutter

import android.content.Context
import io.flutter.embedding.engine.a_2
import io.flutter.plugin.common.BinaryMessenger

/**
 * The monetization plugin's side of the engine: the messenger and engine it was attached to, and
 * the activity it shows ads in once one is attached.
 */
class StorylyMonetizationFlutter(
    val messenger: BinaryMessenger,
    val flutterEngine: a_2,
) {
    var context: Context? = null
}
