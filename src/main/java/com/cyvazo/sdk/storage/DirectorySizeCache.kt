/*
 * Returns directory sizes, caching each one by path for 30 seconds. A fresh entry is returned at
 * once and also queues a background recount on one shared thread. A missing or stale entry is
 * counted on the caller's thread by walking the tree. Every map access is locked because the
 * caller's thread and the background thread both write it.
 */
package com.cyvazo.sdk.storage

import com.cyvazo.sdk.common.logger.Logger
import com.cyvazo.sdk.common.utils.extensions.safeSubmit
import java.io.File
import java.util.HashMap
import java.util.concurrent.Future
import kotlin.time.Duration.Companion.seconds

internal object DirectorySizeCache {
    private val cacheTimeout: Long = 30.seconds.inWholeMilliseconds

    private val sizeCache = HashMap<String, SizeCacheEntry>()
    private val calculationService by lazy(CalculationServiceProvider)
    /**
     * One slot is shared by all directories, so while any recount is running, no other recount is
     * queued.
     */
    private var pendingCalculation: Future<*>? = null

    fun getDirectorySize(dir: File): Long {
        if (dir.exists().not()) {
            return 0
        }

        val cacheEntry = synchronized(sizeCache) { sizeCache[dir.path] }

        // Example: an entry stored at 0 s is returned by a call at 20 s, which also queues a
        // recount; a call at 40 s, with no recount done, walks the tree synchronously.
        if (cacheEntry != null && System.currentTimeMillis() - cacheEntry.timestamp <= cacheTimeout) {
            if (pendingCalculation.let { it == null || it.isDone }) {
                pendingCalculation = calculationService
                    .safeSubmit {
                        try {
                            val newEntry = SizeCacheEntry(calculateSize(dir))
                            synchronized(sizeCache) { sizeCache[dir.path] = newEntry }
                        } catch (e: Throwable) {
                            Logger.e(32768L, "SizeCache", FailedSizeCalculationMessage)
                        }
                    }
            }
            return cacheEntry.size
        }

        var size = 0L
        dir.walk().forEach { size += it.length() }
        synchronized(sizeCache) { sizeCache[dir.path] = SizeCacheEntry(size) }
        return size
    }

    private fun calculateSize(dir: File): Long {
        var size = 0L
        dir.walk().forEach { size += it.length() }
        return size
    }

    private data class SizeCacheEntry(val size: Long, val timestamp: Long = System.currentTimeMillis())
}
