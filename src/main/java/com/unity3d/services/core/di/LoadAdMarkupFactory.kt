/*
 * Builds the LoadAdMarkup use case from eight registry dependencies, passed in order to
 * ServiceProvider.provideLoadAdMarkup. It shares seven dependency types with LoadFactory, and
 * takes an HttpClient where LoadFactory takes a GetAdPlayerConfigRequest.
 */
package com.unity3d.services.core.di

import com.unity3d.ads.core.data.repository.AdRepository
import com.unity3d.ads.core.data.repository.SessionRepository
import com.unity3d.ads.core.domain.GetAdRequest
import com.unity3d.ads.core.domain.GetRequestPolicy
import com.unity3d.ads.core.domain.HandleGatewayAdResponse
import com.unity3d.ads.core.domain.LoadAdMarkup
import com.unity3d.ads.gatewayclient.GatewayClient
import com.unity3d.services.core.domain.ISDKDispatchers
import com.unity3d.services.core.network.core.HttpClient

import kotlin.jvm.functions.Function0

internal class LoadAdMarkupFactory(
    val registry: ServicesRegistry
) : Function0<LoadAdMarkup> {
    /**
     * Provides the use case for loading ad markup
     */
    override fun invoke(): LoadAdMarkup {
        // GetRequestPolicy is the one lookup here made under the "ad_req" name. LoadFactory and
        // RefreshFactory use the same name, so all three resolve the same named policy entry
        // rather than a GetRequestPolicy registered under another name.
        return ServiceProvider.provideLoadAdMarkup(
            registry.resolveService(ServiceKey("", ISDKDispatchers::class)) as ISDKDispatchers,
            registry.resolveService(ServiceKey("", GetAdRequest::class)) as GetAdRequest,
            registry.resolveService(ServiceKey("ad_req", GetRequestPolicy::class)) as GetRequestPolicy,
            registry.resolveService(ServiceKey("", HandleGatewayAdResponse::class)) as HandleGatewayAdResponse,
            registry.resolveService(ServiceKey("", SessionRepository::class)) as SessionRepository,
            registry.resolveService(ServiceKey("", GatewayClient::class)) as GatewayClient,
            registry.resolveService(ServiceKey("", AdRepository::class)) as AdRepository,
            registry.resolveService(ServiceKey("", HttpClient::class)) as HttpClient,
        )
    }
}
