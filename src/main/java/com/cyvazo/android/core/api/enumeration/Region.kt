package com.cyvazo.android.core.api.enumeration

/**
 * Where the project's data is kept; it picks the server the SDK talks to.
 */
enum class Region {
    EU,
    US
}
