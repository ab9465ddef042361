package com.library.misano.score

import android.content.Context
import android.os.Build
import android.provider.Settings
import com.library.misano.attribution.AttributionStatus
import com.library.revenew.network.NetworkResult
import com.library.misano.storage.SessionManager
import com.library.misano.storage.StorageExtensions
import com.library.misano.utils.SdkLogger
import com.library.misano.utils.UlidGenerator
import com.misano.core.score.ScoreApiService
import com.misano.core.score.UserScoringParameters
import com.rudderstack.android.sdk.core.RudderClient
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Repository for user score operations
 *
 * Delegates score fetches to [ScoreApiService] from the KMP Core SDK.
 */
class ScoreRepository(
    private val apiToken: String,
    private val context: Context,
    private val sessionManager: SessionManager,
    private val rudderClient: RudderClient?,
    private val userIdProvider: () -> String?,
    private val enableLogging: Boolean = false
) {
    private val TAG = "ScoreRepository"
    /**
     * The service is created once per repository and reused for every score fetch made through it.
     */
    private val coreApiService = ScoreApiService.create(enableLogging = enableLogging)

    /**
     * Fetch user score from Misano API
     *
     * @return NetworkResult with GetUserScoreResponse or error
     */
    suspend fun fetchUserScore(): NetworkResult<GetUserScoreResponse> {
        SdkLogger.d(TAG, "Fetching user score using KMP Core SDK...")

        // Parameters are built on the caller's dispatcher before the switch to IO, so storage
        // reads and any first-time ID generation happen there, not on the IO pool.
        val params = buildScoringParameters()

        SdkLogger.d(
            TAG,
            "Score parameters built: " +
                    "language=${params.language}, " +
                    "organic=${params.uaStatus}, " +
                    "sessions=${params.sessionsCount}, " +
                    "avg_sessions=${params.avgSessionsPerDay}, " +
                    "device=${params.deviceModel}"
        )

        return withContext(Dispatchers.IO) {
            // Failures come back as a Result and are mapped to NetworkResult.Exception, so this
            // method does not rethrow them to the caller.
            coreApiService.getUserScore(apiToken, params)
                .fold(
                    onSuccess = { result ->
                        SdkLogger.i(TAG, "Score fetched successfully: ${result.score}")
                        NetworkResult.Success(GetUserScoreResponse(score = result.score))
                    },
                    onFailure = { error ->
                        SdkLogger.e(TAG, "Score fetch failed: ${error.message}", error)
                        NetworkResult.Exception(error)
                    }
                )
        }
    }

    /**
     * Build scoring parameters for the request
     */
    private fun buildScoringParameters(): UserScoringParameters {
        val language = getDeviceLanguage()
        val organic = getOrganicStatus()
        val timezoneOffset = getTimezoneOffset()
        val sessionsCount = getSessionsCount()
        val avgSessionsPerDay = calculateAvgSessionsPerDay(sessionsCount)
        val deviceModel = getDeviceModel()

        return UserScoringParameters(
            avgSessionsPerDay = avgSessionsPerDay,
            appUserId = userIdProvider(),
            deviceId = getDeviceId(),
            rudderstackAnonymousId = getRudderstackAnonymousId(),
            rvnAnonymousId = getOrCreateRvnAnonymousId(),
            deviceModel = deviceModel,
            language = language,
            uaStatus = organic,
            sessionsCount = sessionsCount,
            timezoneOffset = timezoneOffset,
            uaNetwork = StorageExtensions.getAttributionSource(context)
        )
    }

    private fun getDeviceLanguage(): String {
        return try {
            Locale.getDefault().language
        } catch (e: Exception) {
            SdkLogger.w(TAG, "Failed to get device language: ${e.message}")
            "other"
        }
    }

    /**
     * Get organic status from cached attribution status.
     * Returns InstallSourceType.ORGANIC if not found or organic.
     */
    private fun getOrganicStatus(): String {
        // A missing cached status is reported as organic, so first fetches before attribution
        // resolves send the organic value.
        val cachedStatus = StorageExtensions.getAttributionStatus(context)
        return cachedStatus?.let {
            when (it) {
                AttributionStatus.ORGANIC -> InstallSourceType.ORGANIC.value
                AttributionStatus.NON_ORGANIC -> InstallSourceType.NON_ORGANIC.value
            }
        } ?: InstallSourceType.ORGANIC.value.also {
            SdkLogger.w(TAG, "Attribution status not found, defaulting to organic")
        }
    }

    private fun getTimezoneOffset(): Int {
        return try {
            // Get local timezone offset in minutes
            // Java's TimeZone gives the opposite sign of the server convention, so we invert
            val javaOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000 // milliseconds to minutes
            -javaOffset // Invert to match server convention
        } catch (e: Exception) {
            SdkLogger.w(TAG, "Failed to get timezone offset: ${e.message}")
            // On failure the offset is sent as 0, which looks the same as a real UTC zone.
            0
        }
    }

    /**
     * Get session count from SessionManager
     */
    private fun getSessionsCount(): Int {
        return try {
            // getSession returns a transient session 0 when nothing is stored, so this can be 0
            // without throwing. The fallback of 1 only applies when it does throw.
            sessionManager.getSession().number
        } catch (e: Exception) {
            SdkLogger.w(TAG, "Failed to get session count: ${e.message}")
            1
        }
    }

    /**
     * Calculate average sessions per day based on first launch timestamp.
     * Formula: sessions_count / days between first launch and now
     *
     * If first launch timestamp is not found, defaults to sessions_count value.
     */
    private fun calculateAvgSessionsPerDay(sessionsCount: Int): Double {
        val firstLaunchTimestamp = StorageExtensions.getFirstLaunchTimestamp(context)

        // If no first launch timestamp found, default to sessions count
        if (firstLaunchTimestamp == null) {
            SdkLogger.w(
                TAG,
                "First launch timestamp not found, defaulting avg_sessions_per_day to sessions_count"
            )
            // Without a first-launch time, the whole count is treated as one day's worth of
            // sessions.
            return sessionsCount.toDouble()
        }

        val currentTimestamp = System.currentTimeMillis()
        val timeDiffMillis = currentTimestamp - firstLaunchTimestamp

        // Convert milliseconds to days
        val daysSinceInstall = TimeUnit.MILLISECONDS.toDays(timeDiffMillis)

        // Avoid division by zero - if less than 1 day, use 1
        val divisorDays = maxOf(daysSinceInstall, 1)

        val avgSessionsPerDay = sessionsCount.toDouble() / divisorDays

        SdkLogger.d(
            TAG,
            "Calculated avg_sessions_per_day: $avgSessionsPerDay " +
                    "(sessions=$sessionsCount, days=$divisorDays)"
        )

        return avgSessionsPerDay
    }

    private fun getDeviceModel(): String {
        return try {
            Build.MODEL
        } catch (e: Exception) {
            SdkLogger.w(TAG, "Failed to get device model: ${e.message}")
            "other"
        }
    }

    /**
     * Get RudderStack anonymous ID from the client.
     */
    private fun getRudderstackAnonymousId(): String? {
        return try {
            // A missing client yields null here, not an exception.
            rudderClient?.anonymousId
        } catch (e: Exception) {
            SdkLogger.w(TAG, "Failed to get RudderStack anonymous ID: ${e.message}")
            null
        }
    }

    /**
     * Get or create RVN anonymous ID (ULID format).
     * If it doesn't exist, generates a new one and saves it.
     */
    private fun getOrCreateRvnAnonymousId(): String {
        // Once saved, the same ID is returned on every later call, so it stays stable across
        // fetches and launches.
        val existingId = StorageExtensions.getRvnAnonymousId(context)
        if (existingId != null) {
            return existingId
        }

        // Generate new ULID
        val newId = UlidGenerator.generate()
        StorageExtensions.saveRvnAnonymousId(context, newId)
        SdkLogger.i(TAG, "Generated new RVN anonymous ID: $newId")
        return newId
    }

    /**
     * Get device ID from Android system
     */
    private fun getDeviceId(): String? {
        return try {
            // ANDROID_ID can come back null, and any exception also yields null, so the request
            // must accept a missing device ID.
            Settings.Secure.getString(
                context.contentResolver,
                Settings.Secure.ANDROID_ID
            )
        } catch (e: Exception) {
            SdkLogger.w(TAG, "Failed to get device ID: ${e.message}")
            null
        }
    }
}
