package com.cyvazo.sdk.common.storage

import java.io.File

/**
 * Wraps a path string in a java.io.File without touching the filesystem.
 */
internal fun String.toFile(): File = File(this)
