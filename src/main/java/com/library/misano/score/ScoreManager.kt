package com.library.misano.score

import android.content.Context

import com.library.misano.analytics.AnalyticsService
import com.library.misano.config.ConfigManager
import com.library.revenew.network.NetworkResult
import com.library.misano.storage.StorageExtensions
import com.library.misano.utils.SdkLogger
import com.misano.core.score.ScoreBucketAssigner

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * ScoreManager - Manages user score fetching and bucketing logic.
 *
 * - Fetch user score
 * - Assign user to a bucket
 * - Persist the bucket
 * - Set score and bucket as user properties
 */
class ScoreManager(
    private val context: Context,
    private val scoreRepository: ScoreRepository,
    private val configManager: ConfigManager,
    private val analytics: AnalyticsService,
    private val apiToken: String
) {
    private val TAG = "ScoreManager"
    /**
     * Each request launches its own coroutine on the IO dispatcher. Overlapping requests are not
     * serialized, so the last one to finish sets the stored bucket and user properties.
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    /**
     * Request score update.
     *
     * Fetches the score from the API and derives the user's bucket.
     *
     * If the API token is not provided, logs a message and skips the update.
     */
    fun requestScoreUpdate() {
        // Check if API token was provided
        if (apiToken.isBlank()) {
            // An empty or whitespace-only token skips the update with no network call and no
            // analytics event.
            SdkLogger.d(TAG, "Score API token not provided, skipping score update")
            return
        }

        SdkLogger.d(TAG, "Requesting score update...")

        scope.launch {
            try {
                // On Error or Exception, no bucket is saved and no user properties are set. Any
                // previously stored bucket stays as it was.
                when (val result = scoreRepository.fetchUserScore()) {
                    is NetworkResult.Success -> {
                        val score = result.data.score
                        SdkLogger.i(TAG, "Score fetched successfully: $score")
                        processScore(score)
                    }

                    is NetworkResult.Error -> {
                        // Only Error results carry error_code. A null message is reported as
                        // "Unknown error".
                        SdkLogger.w(TAG, "Score fetch failed: HTTP ${result.code} - ${result.message}")
                        analytics.logEvent(
                            "rvn_score_fetch_error",
                            mapOf("error_code" to result.code, "error_message" to (result.message ?: "Unknown error"))
                        )
                    }

                    is NetworkResult.Exception -> {
                        SdkLogger.e(TAG, "Score fetch exception: ${result.throwable.message}", result.throwable)
                        analytics.logEvent(
                            "rvn_score_fetch_error",
                            mapOf("error_message" to (result.throwable.message ?: "Unknown exception"))
                        )
                    }
                }
            } catch (e: Exception) {
                // This catches failures from processScore or analytics so they end the coroutine
                // quietly. No rvn_score_fetch_error event is logged for them.
                SdkLogger.e(TAG, "Unexpected error during score update: ${e.message}", e)
            }
        }
    }

    /**
     * Process fetched score.
     * Assigns bucket, stores it, and sets as user property.
     */
    internal fun processScore(score: Double) {
        val distribution = configManager.scoreBucketDistribution

        // Assign bucket based on distribution
        val bucket = if (distribution.isEmpty()) {
            // The "other" bucket is still persisted, set as a user property and reported like an
            // assigned one.
            SdkLogger.w(TAG, "Score bucket distribution not configured, defaulting to 'other'")
            "other"
        } else {
            assignBucket(score, distribution)
        }

        SdkLogger.i(TAG, "User assigned to bucket: $bucket (score: $score)")

        // Persist bucket
        StorageExtensions.saveRvnUserScoreBucket(context, bucket)

        // Set as user properties
        analytics.setUserProperty("rvn_user_score", score)
        analytics.setUserProperty("rvn_user_score_bucket", bucket)

        // Log event
        analytics.logEvent(
            "rvn_user_score_updated",
            mapOf("score" to score, "bucket" to bucket)
        )
    }

    /**
     * Assign user to a bucket based on their score and the configured distribution.
     */
    internal fun assignBucket(score: Double, distribution: Map<String, Double>): String {
        // The distribution is sorted first, so the map passed in may be in any order.
        val sortedDistribution = ScoreBucketAssigner.sortDistribution(distribution)
        return ScoreBucketAssigner.assignBucket(score, sortedDistribution)
    }

    /**
     * Get current user's stored score bucket.
     */
    fun getCurrentBucket(): String? {
        return StorageExtensions.getRvnUserScoreBucket(context)
    }
}
