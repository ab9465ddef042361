/*
 * Groups a delay, in seconds, with a count of retry attempts.
 */
package com.library.misano.config.entities

data class RequestLogicConfig(
    val delay_in_seconds: Int,
    val retry_attempts: Int
)
