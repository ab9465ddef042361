package com.cyvazo.sdk.storage

import java.io.File

/**
 * Whether [dir] may grow: it stays under [maxCapacity] and the device keeps [keepFree] bytes free.
 */
internal class StorageSpaceChecker(
    private val dir: File,
    private val maxCapacity: Long,
    private val keepFree: Long
) {
    fun isEnoughSpace(freeSpace: Long): Boolean =
        DirectorySizeCache.getDirectorySize(dir) < maxCapacity && freeSpace > keepFree
}
