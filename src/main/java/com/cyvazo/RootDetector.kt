/*
 * Implements ConfigReader with device checks. isEnabled reports signs of root: test-keys in the
 * build tags or an su binary at a listed path. isPaused reports emulator-like build properties,
 * and config returns memory figures packed into a TimeRange. The checks run again on every read,
 * except config, which is computed on first access and then cached. Both memory paths need the
 * shared application instance to be set already.
 */
package com.cyvazo

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import java.io.File

internal object RootDetector : ConfigReader {
    // Usual locations of the su binary on rooted devices
    private val SU_PATHS = arrayOf(
        "/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su",
        "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su",
        "/system/bin/failsafe/su", "/data/local/su", "/su/bin/su"
    )

    private val memorySnapshot: TimeRange
        get() = lazyMemory.value

    /**
     * Start holds total device RAM and end holds the JVM heap currently reserved, both in bytes.
     */
    private val lazyMemory: Lazy<TimeRange> = lazy {
        val runtime = Runtime.getRuntime()
        val memoryInfo = ActivityManager.MemoryInfo()
        val am =
            SmartlookManager.application.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        am.getMemoryInfo(memoryInfo)

        TimeRange(memoryInfo.totalMem, runtime.totalMemory())
    }

    fun readMemoryInfo(): MemorySnapshot {
        val runtime = Runtime.getRuntime()
        val mi = ActivityManager.MemoryInfo()
        val am =
            SmartlookManager.application.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        am.getMemoryInfo(mi)
        // Holds available system memory, free space in the current heap, and the low-memory flag,
        // read fresh on each call.
        return MemorySnapshot(mi.availMem, runtime.freeMemory(), mi.lowMemory)
    }

    private fun hasSuBinary(): Boolean = SU_PATHS.any { File(it).exists() }

    /**
     * Build.TAGS can be null, and comparing with true treats that as false.
     */
    private fun hasTestKeys(): Boolean = Build.TAGS?.contains("test-keys") == true

    override val isEnabled: Boolean
        get() = hasTestKeys() || hasSuBinary()

    // Heuristics for detecting an emulator
    override val isPaused: Boolean
        get() {
            // && binds tighter than ||, so the brand and device prefixes must both match.
            return Build.FINGERPRINT.startsWith("generic")
                    || Build.FINGERPRINT.startsWith("unknown")
                    || Build.MODEL.contains("google_sdk")
                    || Build.MODEL.contains("Emulator")
                    || Build.MODEL.contains("Android SDK built for x86")
                    || Build.MANUFACTURER.contains("Genymotion")
                    || Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")
                    || "google_sdk" == Build.PRODUCT
        }

    override val config: TimeRange
        get() = memorySnapshot
}
