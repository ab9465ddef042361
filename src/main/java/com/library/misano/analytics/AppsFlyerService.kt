package com.library.misano.analytics

import android.content.Context
import com.appsflyer.AppsFlyerConversionListener
import com.appsflyer.deeplink.DeepLinkListener
import com.appsflyer.deeplink.DeepLinkResult
import com.library.misano.storage.StorageExtensions
import com.library.misano.utils.SdkLogger

class AppsFlyerService(
    private val context: Context,
    private val analytics: RvnVersionDecoratingAnalytics
) : AppsFlyerConversionListener, DeepLinkListener {

    companion object {
        private const val TAG = "MisanoAppsFlyerService"
        /**
         * These are static hooks shared by every instance. A report that arrives while a hook is
         * null is not forwarded to it.
         */
        var didResolveDeepLink: ((DeepLinkResult) -> Unit)? = null
        var onConversionDataSuccess: ((Map<String, Any>) -> Unit)? = null
    }

    /**
     * Install data is mapped only after both the user ID is set and conversion data has arrived.
     * Whichever comes second triggers the mapping.
     */
    private var didSetUserId = false
    private var installData: Map<String, Any>? = null

    init {
        // Initialize default UA status
        val firstCampaignId = StorageExtensions.getFirstCampaignId(context)
        val latestCampaignId = StorageExtensions.getLatestCampaignId(context)
        
        // This restores the UA status from storage before any fresh attribution arrives.
        // Non-organic requires both stored campaign IDs.
        if (firstCampaignId != null && latestCampaignId != null) {
            analytics.setUserProperty("rvn_ua_status", "non-organic")
            analytics.setUserProperty("rvn_ua_first_campaign_id", firstCampaignId)
            analytics.setUserProperty("rvn_ua_latest_campaign_id", latestCampaignId)
        } else {
            analytics.setUserProperty("rvn_ua_status", "organic")
        }
        
        // Listen for when user ID is set
        analytics.didSetUserId = {
            didSetUserId = true
            mapInstallData()
        }
    }

    override fun onConversionDataSuccess(data: Map<String, Any>?) {
        SdkLogger.d(TAG, "=== onConversionDataSuccess CALLED ===")
        SdkLogger.d(TAG, "=== Data: $data")
        
        // Copy the conversion data, or use an empty map when there is none
        val convertedData: Map<String, Any> = data?.toMap() ?: emptyMap()
        
        // Invoke callback immediately when AppsFlyer reports data
        SdkLogger.d(TAG, "=== Callback registered: ${onConversionDataSuccess != null}")
        onConversionDataSuccess?.invoke(convertedData)
        SdkLogger.d(TAG, "=== Callback invoked successfully")
        
        // Store for later processing once the user ID is set (for analytics)
        installData = convertedData
        // Each later conversion report is mapped again once the user ID is set, so the properties
        // are re-sent.
        mapInstallData()
    }

    override fun onConversionDataFail(error: String) {
        // Handle conversion data failure silently
    }

    override fun onAppOpenAttribution(data: Map<String, String>) {
        // Handle app open attribution silently
    }

    override fun onAttributionFailure(error: String) {
        // Handle attribution failure silently
    }

    private fun mapInstallData() {
        val installData = this.installData ?: return
        if (!didSetUserId) return

        val firstCampaignId = StorageExtensions.getFirstCampaignId(context)
        
        // A stored first campaign ID is never overwritten here. Only the latest campaign follows
        // new conversion data.
        if (firstCampaignId != null) {
            // This is an existing install, set UA status to non-organic
            analytics.setUserProperty("rvn_ua_status", "non-organic")
            analytics.setUserProperty("rvn_ua_first_campaign_id", firstCampaignId)
            
            // Update latest campaign if available
            val newCampaignId = installData["campaign"] as? String
            if (newCampaignId != null) {
                analytics.setUserProperty("rvn_ua_latest_campaign_id", newCampaignId)
                StorageExtensions.saveLatestCampaignId(context, newCampaignId)
            } else {
                // Set latest to stored value if no new campaign
                val storedLatest = StorageExtensions.getLatestCampaignId(context)
                if (storedLatest != null) {
                    analytics.setUserProperty("rvn_ua_latest_campaign_id", storedLatest)
                }
            }
        } else {
            // New install - check campaign_id
            val campaignId = installData["campaign"] as? String
            if (campaignId != null) {
                // Campaign ID is present and not null, set UA status to non-organic
                analytics.setUserProperty("rvn_ua_status", "non-organic")
                analytics.setUserProperty("rvn_ua_first_campaign_id", campaignId)
                analytics.setUserProperty("rvn_ua_latest_campaign_id", campaignId)
                
                StorageExtensions.saveFirstCampaignId(context, campaignId)
                StorageExtensions.saveLatestCampaignId(context, campaignId)
            } else {
                // Campaign ID is null, set UA status to organic
                analytics.setUserProperty("rvn_ua_status", "organic")
                // Don't set campaign ID properties when status is organic
            }
        }
        
        // Map AF status
        val afStatus = installData["af_status"] as? String
        if (afStatus != null) {
            analytics.setUserProperty("rvn_af_status", afStatus)
            
            // This is an exact, case-sensitive match. Any other spelling skips the media source
            // and campaign properties.
            if (afStatus == "Non-organic") {
                val mediaSource = installData["media_source"] as? String
                val campaign = installData["campaign"] as? String
                
                if (mediaSource != null) {
                    analytics.setUserProperty("rvn_af_media_source", mediaSource)
                }
                if (campaign != null) {
                    analytics.setUserProperty("rvn_af_campaign", campaign)
                }
            }
        }
        
        // Log deep link if present
        val isFirstLaunch = installData["is_first_launch"] as? Boolean ?: false
        val deepLinkValue = installData["deep_link_value"]
        
        if (isFirstLaunch && deepLinkValue != null) {
            analytics.logEvent("rvn_app_installed_deeplink_from_appsflyer", convertToHashable(installData))
        }
    }

    /**
     * Values that are not primitives become strings. For example, {"a": 1, "b": [1, 2]} becomes
     * {"a": 1, "b": "[1, 2]"}.
     */
    private fun convertToHashable(map: Map<String, Any>): Map<String, Any> {
        // Keep primitive values as they are and convert everything else to strings
        val result = mutableMapOf<String, Any>()
        for ((key, value) in map) {
            result[key] = when (value) {
                is String, is Int, is Long, is Double, is Float, is Boolean -> value
                else -> value.toString()
            }
        }
        return result
    }

    override fun onDeepLinking(result: DeepLinkResult) {
        SdkLogger.d(TAG, "onDeepLinking called - Status: ${result.status}, DeepLinkValue: ${result.deepLink?.deepLinkValue}")
        
        // Notify the Misano instance about deep linking resolution
        didResolveDeepLink?.invoke(result)
        SdkLogger.d(TAG, "=== didResolveDeepLink callback invoked")
        
        // Extract campaign_id from the click event for UA attribution
        val baseDeepLink = result.deepLink
        val clickEvent = baseDeepLink?.clickEvent
        var campaignId: String? = null
        
        if (clickEvent != null) {
            // opt returns null for a missing key. A value that is not a String also leaves
            // campaignId null.
            campaignId = clickEvent.opt("deep_link_sub1") as? String
        }
        
        // Set UA status to non-organic and save campaign_id if available (even if deeplink resolution failed)
        if (campaignId != null) {
            analytics.setUserProperty("rvn_ua_status", "non-organic")
            val firstCampaignId = StorageExtensions.getFirstCampaignId(context)
            // The first campaign ID is written once and kept on every later link.
            if (firstCampaignId != null) {
                // Existing install - keep first_campaign_id same, never change it
                analytics.setUserProperty("rvn_ua_first_campaign_id", firstCampaignId)
            } else {
                // First install - set first_campaign_id = campaignId (write once, never modify)
                analytics.setUserProperty("rvn_ua_first_campaign_id", campaignId)
                StorageExtensions.saveFirstCampaignId(context, campaignId)
            }
            // Always update latest_campaign_id to the new campaignId from clickEvent.deep_link_sub1
            analytics.setUserProperty("rvn_ua_latest_campaign_id", campaignId)
            StorageExtensions.saveLatestCampaignId(context, campaignId)
        }
        
        // Handle success case
        val deepLinkValue = baseDeepLink?.deepLinkValue
        val status = result.status
        if (status == DeepLinkResult.Status.FOUND) {
            if (!deepLinkValue.isNullOrBlank()) {
                // Log deep link analytics event
                var params = mutableMapOf<String, Any>(
                    "deep_link" to deepLinkValue
                )
                if (campaignId != null) {
                    params["campaign_id"] = campaignId
                }
                analytics.logEvent("rvn_app_open_deeplink_from_appsflyer", params)
                
                // Log deep link handled event
                var deepLinkLogPlayParams = mutableMapOf<String, Any>(
                    "deeplink_value" to deepLinkValue,
                    "stage" to "processed",
                    "status" to result.status.toString()
                )
                if (campaignId != null) {
                    deepLinkLogPlayParams["campaign_id"] = campaignId
                }
                if (clickEvent != null) {
                    val mediaSource = clickEvent.opt("media_source")
                    if (mediaSource != null) {
                        // The media source is always sent as a string, whatever type the click
                        // event holds.
                        deepLinkLogPlayParams["media_source"] = mediaSource.toString()
                    }
                }
                analytics.logEvent("rvn_deeplink_handled", deepLinkLogPlayParams)
            }
        }
        
        // Handle UA (User Acquisition) deep link with campaign_id
        val campaignName = clickEvent?.opt("link") as? String
        if (!campaignName.isNullOrBlank()) {
            var uaLinkParams = mutableMapOf<String, Any>(
                "name" to campaignName
            )
            if (campaignId != null) {
                uaLinkParams["campaign_id"] = campaignId
            }
            if (clickEvent != null) {
                val mediaSource = clickEvent.opt("media_source")
                if (mediaSource != null) {
                    uaLinkParams["media_source"] = mediaSource.toString()
                }
            }
            analytics.logEvent("rvn_deeplink_handled", uaLinkParams)
        }
    }
}
