/*
 * Reads the screen's size and orientation from the application's current resources on every call,
 * with nothing cached, so a rotation shows at once; the object itself is the IDisplayUtil that
 * instance returns.
 */
package com.cyvazo

import android.content.res.Configuration

/**
 * The display of the application's context.
 */
internal object ApiUrlProvider : IDisplayUtil {

    val instance: IDisplayUtil
        get() = this

    override fun screenSize(): Size = ApplicationHolder.getApplication().resources.displayMetrics.let {
        Size(it.widthPixels, it.heightPixels)
    }

    /**
     * The longer side of the screen.
     */
    override fun screenDimension(): Double = screenSize().let { maxOf(it.width, it.height).toDouble() }

    /**
     * Any orientation value other than landscape, including undefined, counts as portrait.
     */
    override fun orientation(): Orientation =
        if (ApplicationHolder.getApplication().resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Orientation.LANDSCAPE
        } else {
            Orientation.PORTRAIT
        }
}
