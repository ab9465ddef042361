package com.library.revenew.network

/**
 * Configuration for network layer.
 *
 * Contains settings for retry behavior, timeouts, base URL, and other network-related options.
 */
data class NetworkConfig(
    /**
     * The system property "misano.api.baseUrl", when set, points the SDK at another backend.
     */
    val baseUrl: String = System.getProperty("misano.api.baseUrl") ?: "https://api.sdk-backend.example/",

    /**
     * Connection timeout in seconds.
     * Default: 30 seconds
     */
    val connectTimeout: Long = 30L,

    /**
     * Read timeout in seconds.
     * Default: 30 seconds
     */
    val readTimeout: Long = 30L,

    /**
     * Write timeout in seconds.
     * Default: 30 seconds
     */
    val writeTimeout: Long = 30L,

    /**
     * Enable HTTP logging for debugging.
     */
    val enableLogging: Boolean = false,

    /**
     * Retry configuration for transient failures.
     */
    val retryConfig: RetryConfig = RetryConfig()
)
