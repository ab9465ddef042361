/*
 * Builds the Refresh use case from the SDK dispatchers, the ad data refresh request builder, the
 * request policy named "ad_req" and the gateway client, passed in that order to
 * ServiceProvider.provideRefresh.
 */
package com.unity3d.services.core.di

import com.unity3d.ads.core.domain.GetAdDataRefreshRequest
import com.unity3d.ads.core.domain.GetRequestPolicy
import com.unity3d.ads.core.domain.Refresh
import com.unity3d.ads.gatewayclient.GatewayClient
import com.unity3d.services.core.domain.ISDKDispatchers

import kotlin.jvm.functions.Function0

internal class RefreshFactory(
    val registry: ServicesRegistry
) : Function0<Refresh> {
    /**
     * Provides the [Refresh] use case
     */
    override fun invoke(): Refresh {
        // AdDataRefreshRequestFactory produces the GetAdDataRefreshRequest type resolved here. The
        // policy shares its "ad_req" name with the load factories, so refresh and load resolve the
        // same named policy entry.
        return ServiceProvider.provideRefresh(
            registry.resolveService(ServiceKey("", ISDKDispatchers::class)) as ISDKDispatchers,
            registry.resolveService(ServiceKey("", GetAdDataRefreshRequest::class)) as GetAdDataRefreshRequest,
            registry.resolveService(ServiceKey("ad_req", GetRequestPolicy::class)) as GetRequestPolicy,
            registry.resolveService(ServiceKey("", GatewayClient::class)) as GatewayClient
        )
    }
}
