package io.fenteno.fenteno_flutter

import kotlinx.coroutines.delay

/**
 * Waits 500 ms before a presentation is shown.
 */
internal suspend fun showPresentationDelay() = delay(500)
