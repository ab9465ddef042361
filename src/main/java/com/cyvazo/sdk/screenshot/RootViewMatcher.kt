/*
 * Matches the root holder whose view is this exact instance, compared by reference rather than
 * equals.
 */
package com.cyvazo.sdk.screenshot

import android.view.View

internal class RootViewMatcher(
    private val view: View
) : Function1<ScreenshotConstructor.ViewHolder.Root, Boolean> {
    override fun invoke(holder: ScreenshotConstructor.ViewHolder.Root): Boolean = holder.view === view
}
