package io.fenteno.network

import java.io.IOException

/**
 * Thrown by NetworkInterceptor when a restricted URL is called again within the threshold.
 */
class TooManyRequestException(message: String) : IOException(message)
