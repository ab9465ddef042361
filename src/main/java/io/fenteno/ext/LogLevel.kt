package io.fenteno.ext

/**
 * Levels of the SDK logs, from the most verbose to the least.
 */
enum class LogLevel {
    DEBUG,
    INFO,
    WARN,
    ERROR
}
