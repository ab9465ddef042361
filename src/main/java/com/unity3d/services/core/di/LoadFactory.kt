/*
 * Builds the Load use case from eight registry dependencies: dispatchers, the ad request and ad
 * player config request builders, the "ad_req" request policy, the gateway response handler, the
 * session repository, the gateway client and the ad repository. They are passed in that order to
 * ServiceProvider.provideLoad.
 */
package com.unity3d.services.core.di

import com.unity3d.ads.core.data.repository.AdRepository
import com.unity3d.ads.core.data.repository.SessionRepository
import com.unity3d.ads.core.domain.GetAdPlayerConfigRequest
import com.unity3d.ads.core.domain.GetAdRequest
import com.unity3d.ads.core.domain.GetRequestPolicy
import com.unity3d.ads.core.domain.HandleGatewayAdResponse
import com.unity3d.ads.core.domain.Load
import com.unity3d.ads.gatewayclient.GatewayClient
import com.unity3d.services.core.domain.ISDKDispatchers

import kotlin.jvm.functions.Function0

internal class LoadFactory(
    val registry: ServicesRegistry
) : Function0<Load> {
    /**
     * Provides the use case for loading an ad
     */
    override fun invoke(): Load {
        // LegacyLoadUseCaseFactory resolves a Load as a dependency. Any failure in these eight
        // lookups therefore also stops legacy load creation whenever that lookup reaches this
        // factory. The order of the arguments must match provideLoad.
        return ServiceProvider.provideLoad(
            registry.resolveService(ServiceKey("", ISDKDispatchers::class)) as ISDKDispatchers,
            registry.resolveService(ServiceKey("", GetAdRequest::class)) as GetAdRequest,
            registry.resolveService(ServiceKey("", GetAdPlayerConfigRequest::class)) as GetAdPlayerConfigRequest,
            registry.resolveService(ServiceKey("ad_req", GetRequestPolicy::class)) as GetRequestPolicy,
            registry.resolveService(ServiceKey("", HandleGatewayAdResponse::class)) as HandleGatewayAdResponse,
            registry.resolveService(ServiceKey("", SessionRepository::class)) as SessionRepository,
            registry.resolveService(ServiceKey("", GatewayClient::class)) as GatewayClient,
            registry.resolveService(ServiceKey("", AdRepository::class)) as AdRepository,
        )
    }
}
