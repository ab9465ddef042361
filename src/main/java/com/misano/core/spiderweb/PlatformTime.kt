package com.misano.core.spiderweb

import kotlinx.datetime.Clock

/**
 * Current epoch time in milliseconds.
 */
fun currentTimeMs(): Long = Clock.System.now().toEpochMilliseconds()
