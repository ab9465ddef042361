/*
 * Sends the screenshot held in the shared reference to the constructor's listener, together with
 * stats and context; because the reference is read only when invoked, whatever value was assigned
 * last is what gets delivered.
 */
package com.cyvazo.sdk.screenshot

import com.cyvazo.sdk.screenshot.model.Screenshot
import com.cyvazo.sdk.screenshot.stats.ScreenshotStats
import kotlin.jvm.internal.Ref

internal class ScreenshotNotifier(
    private val screenshotConstructor: ScreenshotConstructor,
    private val screenshotRef: Ref.ObjectRef<Screenshot>,
    private val stats: ScreenshotStats
) : Function0<Unit> {
    override fun invoke() {
        screenshotConstructor.listener.onNewScreenshot(
            screenshotRef.element,
            stats,
            screenshotConstructor.screenshotContext
        )
    }
}
