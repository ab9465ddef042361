/*
 * Holds a configuration read with kotlinx.serialization, where each property maps to the
 * snake_case key in its SerialName and takes its declared default when that key is absent, so a
 * partial payload still yields a complete object.
 */
package io.fenteno.models

import io.fenteno.common.ExcludeGenerated
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The defaults set one plan update policy per key: deferred for downgrade, immediate without
 * proration for eqgrade, and immediate with time proration for upgrade. The auto-import retry time
 * threshold defaults to 24 * 3600 = 86400 seconds, and the subscriptions cache TTL default of
 * 172800 is twice that number. The events batch frequency defaults to 60 seconds, and the batch
 * max size defaults to 10.
 */
@Serializable
@ExcludeGenerated
data class PLYConfiguration(

    @SerialName("receipt_status_polling_frequency")
    val receiptStatusPollingFrequency: Int = 1,

    @SerialName("receipt_validation_timeout")
    val receiptValidationTimeout: Long = 5,

    @SerialName("policy_downgrade")
    val policyDowngrade: PLYPlanUpdatePolicy = PLYPlanUpdatePolicy.DEFERRED,

    @SerialName("policy_eqgrade")
    val policyEqgrade: PLYPlanUpdatePolicy = PLYPlanUpdatePolicy.IMMEDIATE_WITHOUT_PRORATION,

    @SerialName("policy_upgrade")
    val policyUpgrade: PLYPlanUpdatePolicy = PLYPlanUpdatePolicy.IMMEDIATE_WITH_TIME_PRORATION,

    @SerialName("powered_by_fenteno_displayed")
    val displayPoweredByFenteno: Boolean = true,

    @SerialName("promo_codes_enabled")
    val promoCodesEnabled: Boolean = true,

    @SerialName("tracked_events")
    val trackedEvents: List<String> = listOf(),

    @SerialName("request_limitation_threshold")
    val requestLimitationThreshold: Double = 1.0,

    @SerialName("auto_import")
    val autoImport: Boolean = false,

    @SerialName("auto_import_retry_count_threshold")
    val autoImportRetryCount: Int = 3,

    @SerialName("auto_import_retry_time_threshold_in_seconds")
    val autoImportRetryTimeThreshold: Long = 24 * 3600,

    @SerialName("regionalised_languages")
    val regionalLanguages: List<String> = listOf(),

    @SerialName("user_subscriptions_cache_ttl")
    val userSubscriptionsCacheTTL: Long = 172800,

    @SerialName("user_subscription_auto_fetch_activated")
    val userSubscriptionAutoFetchActivated: Boolean = true,
   // In seconds
    @SerialName("events_batch_frequency_in_seconds")
    val eventsBatchFrequency: Long = 60,

    @SerialName("events_batch_max_size")
    val eventsBatchMaxSize: Int = 10
)
