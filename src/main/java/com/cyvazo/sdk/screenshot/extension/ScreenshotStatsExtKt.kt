/*
 * Creates a stats instance with every numeric field set to zero.
 */
package com.cyvazo.sdk.screenshot.extension

import com.cyvazo.sdk.screenshot.stats.ScreenshotStats

internal fun ScreenshotStats.Companion.createEmpty() =
    ScreenshotStats(0f, 0f, 0f, 0f, 0f, 0, 0, 0f)
