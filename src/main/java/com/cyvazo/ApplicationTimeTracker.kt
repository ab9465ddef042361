/*
 * Measures how long the app has run since a start mark and how much of that was spent in the
 * background, keeping every timestamp and total in the injected storage rather than in fields.
 * getRenderingSettings must run first, since it records the start; its handler then marks settle
 * times and folds them into the background total on activity starts, and timeInfo reads the stored
 * values.
 */
package com.cyvazo

import android.app.Activity
import com.cyvazo.sdk.storage.ISessionRecordingStorage

internal class ApplicationTimeTracker(private val storage: ISessionRecordingStorage) : RenderingSettingsProvider {

    // Foreground duration is the total duration minus the time spent in background
    val timeInfo: TimeInfo?
        get() {
            // A settle mark still pending counts as background up to now, e.g. stored 2000 ms plus
            // a mark at 5000 with now at 8000 gives 5000 ms.
            var totalBackground = loadDurationInBackground() ?: 0L
            loadLastSettleTimestamp()?.let { lastSettleTimestamp ->
                totalBackground += System.currentTimeMillis() - lastSettleTimestamp
            }

            // Null until a start timestamp is stored; with start 1000 and now 8000, total is 7000
            // ms and foreground 7000 - 5000 = 2000 ms.
            val durationTotal = (System.currentTimeMillis() - (loadStartTimestamp() ?: return null))
            val durationInForeground = (durationTotal - totalBackground)

            return TimeInfo(durationTotal, durationInForeground)
        }

    override fun getProjectKey(): String =
        ApplicationTimeTracker::class.java.canonicalName ?: ""

    override fun getRenderingSettings(): HandlerData {
            // Resets the cycle so settle marks or background totals left from an earlier start are
            // not counted against the new one.
            saveStartTimestamp(System.currentTimeMillis())
            deleteLastSettleTimestamp()
            deleteDurationInBackground()

            return object : HandlerData {

                override fun onApplicationSettled() {
                    markSettleTimestamp()
                }

                override fun onApplicationCrash(cause: Throwable) {
                    markSettleTimestamp()
                }

                override fun onActivityStarted(activity: Activity) {
                    accumulateBackgroundTime()
                }
            }
        }

    /**
     * Overwrites any earlier mark, so two settles in a row count background only from the later
     * one.
     */
    fun markSettleTimestamp() {
        saveLastSettleTimestamp(System.currentTimeMillis())
    }

    fun accumulateBackgroundTime() {
        // With no pending mark there is nothing to add, and deleting the mark afterwards keeps a
        // second activity start from counting the same interval twice.
        val lastTimestamp = loadLastSettleTimestamp()?.let { it } ?: return
        val currenTimestamp = System.currentTimeMillis()
        val diff = currenTimestamp - lastTimestamp
        val durationInBackground = loadDurationInBackground() ?: 0L
        saveDurationInBackground(durationInBackground + diff)
        deleteLastSettleTimestamp()
    }

    private fun loadStartTimestamp(): Long? = storage.readApplicationStartTimestamp()

    private fun loadDurationInBackground(): Long? = storage.readApplicationDurationInBackground()

    private fun loadLastSettleTimestamp(): Long? = storage.readLastApplicationSettleTimestamp()

    private fun saveDurationInBackground(durationInBackground: Long) {
        storage.writeApplicationDurationInBackground(durationInBackground)
    }

    private fun deleteDurationInBackground() {
        storage.deleteApplicationDurationInBackground()
    }

    private fun saveStartTimestamp(timestamp: Long) {
        storage.writeApplicationStartTimestamp(timestamp)
    }

    private fun saveLastSettleTimestamp(timestamp: Long) {
        storage.writeLastApplicationSettleTimestamp(timestamp)
    }

    private fun deleteLastSettleTimestamp() {
        storage.deleteLastApplicationSettleTimestamp()
    }

    data class TimeInfo(val durationTotal: Long, val durationInForeground: Long)
}
