/*
 * Records the screen as still frames grouped into records, then writes each record's frame
 * timeline and a wireframe to session storage. scheduleVideoSave hands startNewRecording to a save
 * pool. Under a lock, that step decides whether a new record is due, flushes the previous record
 * through stopVideoCaptureAndCreateVideo and starts a fixed-delay capture task. Each capture tick
 * runs event detection and stores a frame whose timestamp differs from the last one. The tick may
 * then schedule the next save or close the session. The capture and save threads share the frames
 * list, the frame counter and the record timestamps, and frames is guarded by its own monitor.
 */
package com.cyvazo

import android.graphics.Bitmap
import com.cyvazo.sdk.capturer.FrameCapturer
import com.cyvazo.sdk.common.logger.Logger
import com.cyvazo.sdk.common.utils.extensions.safeScheduleWithFixedDelay
import com.cyvazo.sdk.common.utils.extensions.safeSubmit
import com.cyvazo.sdk.common.utils.extensions.toJSONArray
import com.cyvazo.sdk.common.utils.thread.NamedThreadFactory
import com.cyvazo.sdk.screenshot.model.Screenshot
import com.cyvazo.sdk.storage.ISessionRecordingStorage
import com.cyvazo.sdk.wireframe.extension.toJSONObject
import org.json.JSONArray
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

internal class VideoCaptureHandler(
    private val storage: ISessionRecordingStorage,
    private val screenshotHandler: ScreenshotCapturer,
    private val configurationHandler: ConfigurationHandler,
    private val automaticEventDetectionHandler: AutomaticEventDetectionHandler
) {
    companion object {
        private const val TAG = "VideoCaptureHandler"
        /**
         * Sets the core thread count of both scheduled pools below.
         */
        private const val MAX_CONCURRENT_UPLOAD_HTTP_REQUESTS = 2
    }

    private val sessionProvider: RecordingSessionProvider by lazy {
        ServiceLocator.sessionRecorder
    }
    /**
     * This is a var because captureVideoSequenceIfPossible replaces it with a fresh pool after
     * cancelVideoCapture has shut it down.
     */
    private var captureExecutor = Executors.newScheduledThreadPool(
        MAX_CONCURRENT_UPLOAD_HTTP_REQUESTS,
        NamedThreadFactory("vcapture")
    )
    private val videoSaveExecutor = Executors.newScheduledThreadPool(
        MAX_CONCURRENT_UPLOAD_HTTP_REQUESTS,
        NamedThreadFactory("vsave")
    )
    /**
     * True while a periodic capture task should run. It blocks scheduling a second task, and it
     * makes a tick still running after cancellation do nothing.
     */
    private val captureActive = AtomicBoolean(false)
    /**
     * Set by orientationChanged so the next startNewRecording starts a new record before the time
     * limit passes. Cleared once that record is set up.
     */
    private val forceSave = AtomicBoolean(false)
    private val frameIndex = AtomicInteger(0)
    /**
     * Start of the current record in milliseconds. 0 makes the next startNewRecording treat its
     * record as the first.
     */
    private val lastRecordTimestamp = AtomicLong(0)

    private var frames = mutableListOf<FrameInfo>()
    /**
     * Frame lists already written, keyed by session id plus record index, so a later write for the
     * same record keeps the earlier frames.
     */
    private var cachedFrames = hashMapOf<String, List<FrameInfo>>()

    private val captureFutures = java.util.concurrent.CopyOnWriteArrayList<Future<*>>()
    private val scheduledCaptureCount = AtomicInteger(0)
    private val lastRecordStartTimestamp = AtomicLong(0L)
    /**
     * Serializes startNewRecording so two queued saves cannot set up records at the same time.
     */
    private val lock = Any()

    private var pendingCaptureCount = AtomicInteger(0)

    fun orientationChanged() {
        Logger.privateD(8L, TAG, { "orientationChanged() called" })
        forceSave.set(true)
        scheduleVideoSave()
    }

    private fun isFirstRecord(): Boolean {
        val isFirstRecord = lastRecordTimestamp.get() == 0L
        Logger.d(8L, TAG) { "isFirstRecord(): isFirstRecord = $isFirstRecord" }
        return isFirstRecord
    }

    /**
     * Compares elapsed milliseconds with the screenSize state. For example, a start of 10_000, a
     * current time of 70_500 and a limit of 60_000 give 60_500 > 60_000, which is true.
     */
    private fun isUploadTimeLimitExceeded(): Boolean {
        val currentTimeMillis = System.currentTimeMillis()
        return currentTimeMillis - lastRecordTimestamp.get() > configurationHandler.screenSize.getState()
    }

    fun scheduleVideoSave() {
        videoSaveExecutor.safeSubmit { startNewRecording() }
    }

    private fun startNewRecording() {
        synchronized(lock) {
            Logger.d(8L, TAG) { "startNewRecording() called" }
            val isFirstRecord = isFirstRecord()
            // A first record only stamps its start time and skips the limit check. Later records
            // go on only when the time limit has passed or a save was forced.
            if (isFirstRecord) {
                lastRecordTimestamp.set(System.currentTimeMillis())
            } else if (!isUploadTimeLimitExceeded() && !forceSave.get()) {
                return
            }
            forceSave.set(false)
            // The old record is flushed before capture restarts, so frames from two records never
            // mix in the list.
            setupNewRecord(isFirstRecord)
            captureVideoSequenceIfPossible()
        }
    }

    private fun captureFrame() {
        val sessionId = sessionProvider.getSessionId()
        val recordIndex = sessionProvider.getRecordIndex()

        if (sessionId == null) {
            Logger.w(8L, TAG) { "captureFrame() - Cannot obtain sessionId!" }
            return
        }

        if (recordIndex == null) {
            Logger.w(8L, TAG) { "captureFrame() - Cannot obtain recordIndex!" }
            return
        }

        val orientation = sessionProvider.getOrientation()
        val screenshotObservable =
            screenshotHandler.captureScreenshot(configurationHandler.renderingConfig.getState())
        // With no screenshot on this tick, no frame is stored and the size is not updated.
        val screenshot = screenshotObservable ?: return

        val bitmap = screenshot.bitmap.copy(Bitmap.Config.ARGB_8888, false)
        val screenshotWithBitmapCopy = screenshot.copy(bitmap = bitmap)
        // The index is read before the add, so the file name matches the FrameInfo. It is
        // advanced only when a frame is actually added.
        val frameIndex = frameIndex.get()

        // The add runs under the frames monitor because the save thread copies and clears the same
        // list.
        if (synchronized(frames) { addFrameIfChanged(orientation, screenshotWithBitmapCopy, frameIndex) }) {
            Logger.d(8L, TAG) { "captureScreenRunnable(): new frame" }

            this.frameIndex.incrementAndGet()

            storage.writeVideoFrame(
                sessionId = sessionId,
                recordIndex = recordIndex,
                frameIndex = frameIndex,
                frame = screenshotWithBitmapCopy.bitmap
            )
        }

        // Runs even when the frame was rejected, so the record size follows the latest screenshot.
        updateSessionSize(screenshotWithBitmapCopy)
    }

    /**
     * The videoDimensions state is read as frames per second, so a state of 2 gives 1000 / 2 = 500
     * ms. The value is read only when the task is scheduled.
     */
    private val frameIntervalMillis: Long
        get() {
            val videoDimensions = configurationHandler.videoDimensions.getState()
            return 1000L / videoDimensions.toLong()
        }

    private fun captureVideoSequenceIfPossible() {
        Logger.d(8L, TAG) { "captureVideoSequenceIfPossible() called" }
        val sessionId = sessionProvider.getSessionId()
        if (!captureActive.get()) {
            // Capture also starts before a session id exists. captureFrame then returns early on
            // each tick.
            if (sessionId == null ||
                configurationHandler.getRecordingState(sessionId).isAllowed()
            ) {
                captureActive.set(true)

                // A shut-down pool rejects new tasks, so a fresh pool is needed here.
                if (captureExecutor.isShutdown) {
                    captureExecutor = Executors.newScheduledThreadPool(
                        MAX_CONCURRENT_UPLOAD_HTTP_REQUESTS,
                        NamedThreadFactory("vcapture")
                    )
                }

                scheduledCaptureCount.incrementAndGet()
                // The future is kept so that cancelVideoCapture can cancel it.
                captureFutures.add(captureExecutor.safeScheduleWithFixedDelay(0, frameIntervalMillis) {
                    // ZDE JE NASTAVENÍ INTERVALU MEZI CAPTURE!!!
                    if (captureActive.get()) {

                        automaticEventDetectionHandler.detectEvents()

                        // The tick is skipped while a screenshot is still being taken, so captures
                        // never overlap.
                        if (!screenshotHandler.isCapturing) {
                            Logger.d(8L, TAG) { "captureScreenRunnable(): scanning for new frame." }
                            captureFrame()
                            finishBatchIfAboveUpperTimeLimit()
                            lastRecordStartTimestamp.set(System.currentTimeMillis())
                            pendingCaptureCount.set(pendingCaptureCount.get() - 1)
                        }
                    }
                })
            }
        }
    }

    /**
     * The session limit takes priority: when it is exceeded, the session is closed instead of a
     * new record being scheduled.
     */
    private fun finishBatchIfAboveUpperTimeLimit() {
        if (sessionProvider.isSessionLimitExceeded()) {
            Logger.i(8L, TAG) { "finishBatchIfAboveUpperTimeLimit() session limit exceeded!" }
            sessionProvider.closeSession(false)
        } else if (isUploadTimeLimitExceeded()) {
            Logger.privateD(8L, TAG, { "shouldSetupNewBatch() called" })
            scheduleVideoSave()
        }
    }

    private fun getRecordStartTimestamp(): Long {
        val sessionId = sessionProvider.getSessionId()
        val recordingSession = sessionProvider.getSession(sessionId)

        // Falls back to lastRecordTimestamp when there is no session or current record.
        val recordStartTimestamp = recordingSession?.currentRecord?.startTimestamp ?: lastRecordTimestamp.get()

        return recordStartTimestamp
    }

    /**
     * Compares only timestamps, not pixels. With a record start of 1000, a screenshot at 900 gets
     * time 1000 and delay 0. A next one at 1250 gets delay 250, and another at 1250 returns false.
     */
    private fun addFrameIfChanged(
        orientation: Orientation,
        screenshot: Screenshot,
        frameIndex: Int
    ): Boolean {
        var frameAdded = true
        val recordStartTimestamp = getRecordStartTimestamp()
        // Clamping to the record start keeps every delay non-negative.
        val screenshotTimestamp =
            if (screenshot.time < recordStartTimestamp) recordStartTimestamp else screenshot.time

        if (frames.isEmpty()) {
            frames.add(
                FrameInfo(
                    frameIndex,
                    screenshotTimestamp - recordStartTimestamp,
                    screenshotTimestamp,
                    orientation
                )
            )
        } else {
            val lastFrame = frames.last()
            if (lastFrame.generalTime != screenshotTimestamp) {
                val delayToLastFrame = screenshotTimestamp - lastFrame.generalTime
                frames.add(
                    FrameInfo(
                        frameIndex,
                        delayToLastFrame,
                        screenshotTimestamp,
                        orientation
                    )
                )
            } else {
                frameAdded = false
            }
        }
        return frameAdded
    }

    private fun updateSessionSize(screenshot: Screenshot) {
        val record = sessionProvider.getCurrentRecord()
        record?.let { it.updateSize(Size(screenshot.bitmap.width, screenshot.bitmap.height)) }
    }

    private fun setupNewRecord(isFirstRecord: Boolean) {
        Logger.d(8L, TAG) { "setupNewRecord() called with: isFirstBatch = $isFirstRecord" }
        // Cleared first so that captureVideoSequenceIfPossible can schedule a fresh task
        // afterwards.
        captureActive.set(false)

        val recordStartTimestamp = System.currentTimeMillis()
        frameIndex.set(0)
        lastRecordTimestamp.set(recordStartTimestamp)

        // A first record has nothing captured yet, so only later records are flushed.
        if (!isFirstRecord) {
            Logger.d(8L, TAG) { "setupNewRecord() stop video capture and create video" }
            val session = sessionProvider.getSession()
            if (session != null) {
                // All flags are false: the session stays open and this record is not its last.
                stopVideoCaptureAndCreateVideo(session, false, false, false, false)
            } else {
                Logger.e(8L, TAG) { "setupNewRecord() cannot store video batch: sessionId = null" }
            }
        }
        // The discard path of stopVideoCaptureAndCreateVideo leaves the list untouched. Without
        // this clear, old frames would enter the new record.
        synchronized(frames) { frames.clear() }
    }

    /**
     * The next startNewRecording then starts capture without flushing a previous record.
     */
    fun invalidateLastRecordStartTimestamp() {
        Logger.d(8L, TAG) { "invalidateLastRecordStartTimestamp() called" }
        lastRecordTimestamp.set(0L)
    }

    private fun cancelVideoCapture() {
        Logger.d(8L, TAG) { "cancelVideoCapture() called" }

        if (!captureExecutor.isShutdown) {
            // Cancel all pending captures
            captureExecutor.shutdownNow()
            // shutdownNow and cancel(true) both interrupt a running tick. captureActive false
            // makes any tick that still runs skip its work.
            captureFutures.forEach {
                it.cancel(true)
            }
            scheduledCaptureCount.set(0)
            captureFutures.clear()
        }

        captureActive.set(false)
        frameIndex.set(0)
        lastRecordTimestamp.set(System.currentTimeMillis())
    }

    fun stopVideoCaptureAndCreateVideo(
        session: SessionState,
        closingSession: Boolean,
        lastRecord: Boolean,
        finishBatch: Boolean,
        discard: Boolean
    ) {
        Logger.d(8L, TAG) {
            "stopVideoCaptureAndCreateVideo() called with: sessionId = ${session.sessionId}, closingSession = $closingSession, lastRecord = $lastRecord"
        }
        val recordIndex = session.currentRecordIndex
        // Taken before cancelling, so the closing frame, the wireframe end and the finished record
        // all share one stop time.
        val timestamp = System.currentTimeMillis()
        cancelVideoCapture()
        // If the record has no index, is discarded, or recording is not allowed, the whole session
        // is deleted from storage.
        if (recordIndex != null && !discard && configurationHandler.getRecordingState(session.sessionId).isAllowed()) {
            writeVideoConfiguration(session.sessionId, recordIndex, timestamp)
            sessionProvider.finishRecord(session, closingSession, lastRecord, finishBatch, timestamp)
        } else {
            // discard
            storage.deleteSession(session.sessionId)
        }
    }

    private fun writeVideoConfiguration(
        sessionId: String,
        recordIndex: Int,
        stopCaptureTimestamp: Long
    ) {
        Logger.d(8L, TAG) {
            "writeVideoConfiguration() called with: sessionId = $sessionId, recordIndex = $recordIndex"
        }

        // Plain concatenation: session "abc" with record 12 gives "abc12".
        val sessionComposedKey = "$sessionId$recordIndex"

        // A copy is passed because the list may be stored in cachedFrames; frames is cleared with
        // the copy, under its lock.
        val uploadedBatchFrames = synchronized(frames) { ArrayList(frames).also { frames.clear() } }.let {
            mergeWithCachedFrames(it, sessionComposedKey)
        }.let {
            appendClosingFrame(it, stopCaptureTimestamp)
        }
        val frameArray = uploadedBatchFrames.toJSONArray { array: JSONArray, frame: FrameInfo ->
            array.put(frame.toJson())
        }
        storage.writeVideoConfig(sessionId, recordIndex, frameArray.toString())
        // The wireframe spans the record start to the stop time. Nothing is written when the call
        // returns null.
        FrameCapturer.takeWireframe(getRecordStartTimestamp(), stopCaptureTimestamp)?.let {
            storage.writeWireframe(sessionId, recordIndex, it.toJSONObject().toString().toByteArray())
        }
    }

    private fun mergeWithCachedFrames(
        framesToBeSaved: List<FrameInfo>,
        sessionComposedKey: String
    ): List<FrameInfo> {
        // Cached frames stay first, and only new frames not equal to a cached one are appended.
        // The result is stored back, so cached [A, B] and new [B, C] give [A, B, C].
        return cachedFrames[sessionComposedKey]?.let { cachedFrames ->
            val mergedFrames = mutableListOf<FrameInfo>()
            // add all frames from cache
            mergedFrames.addAll(cachedFrames)

            // add frames that are not already cached
            val cachedNeeded = mutableListOf<FrameInfo>().apply {
                addAll(framesToBeSaved.filter { newFrame -> cachedFrames.none { it == newFrame } })
            }

            mergedFrames.addAll(cachedNeeded)
            this.cachedFrames[sessionComposedKey] = mergedFrames

            mergedFrames
        } ?: run {
            cachedFrames[sessionComposedKey] = framesToBeSaved
            framesToBeSaved
        }
    }

    private fun appendClosingFrame(
        framesToBeSaved: List<FrameInfo>,
        stopCaptureTimestamp: Long
    ): List<FrameInfo> {
        return framesToBeSaved.toMutableList().also {
            // Repeats the last frame's file so that its image lasts until capture stopped. A last
            // generalTime of 10_000 and a stop at 10_400 give a delay of 400, and an empty list is
            // returned unchanged.
            it.takeIf { it.isNotEmpty() }?.last()?.let { lastFrame ->
                val lastFrameDelay = stopCaptureTimestamp - lastFrame.generalTime
                it.add(
                    FrameInfo(
                        lastFrame.fileName,
                        lastFrameDelay,
                        stopCaptureTimestamp,
                        lastFrame.orientation
                    )
                )
            }
        }.toList()
    }
}
