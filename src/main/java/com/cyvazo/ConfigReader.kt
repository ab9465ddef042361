/*
 * Exposes read-only enabled and paused flags together with a TimeRange configuration.
 */
package com.cyvazo

internal interface ConfigReader {

    val isEnabled: Boolean

    val isPaused: Boolean

    val config: TimeRange
}
