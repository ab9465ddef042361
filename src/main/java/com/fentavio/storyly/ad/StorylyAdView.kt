package com.fentavio.storyly.ad

import android.content.Context
import android.net.Uri
import android.view.View
import android.widget.FrameLayout

/**
 * A view that shows one ad as a story: load returns how long it shows in milliseconds, the
 * custom data fills the story's ad placeholders, and onActionClicked reports the ad's action.
 */
abstract class StorylyAdView(context: Context) : FrameLayout(context) {
    var onActionClicked: (() -> Unit)? = null

    abstract fun destroy()

    abstract fun getCustomData(): Map<String, String?>

    abstract fun getIcon(): Uri

    abstract fun getTitle(): String

    abstract fun load(): Long

    abstract fun pause()

    abstract fun reset()

    abstract fun resume()

    abstract fun setLayers(layers: Map<String, View>)
}
