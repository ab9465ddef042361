package com.cyvazo.sdk.storage.extension

/**
 * This many megabytes, in bytes.
 */
internal val Int.MB: Long
    get() = this * 1024L * 1024L
