/*
 * Assembles a new SendPrivacyUpdateRequest on each invoke from three registry entries: the
 * GetPrivacyUpdateRequest builder, a request policy and the gateway client.
 */
package com.unity3d.services.core.di

import com.unity3d.ads.core.domain.GetPrivacyUpdateRequest
import com.unity3d.ads.core.domain.GetRequestPolicy
import com.unity3d.ads.core.domain.SendPrivacyUpdateRequest
import com.unity3d.ads.gatewayclient.GatewayClient
import kotlin.jvm.internal.Lambda

internal class ServiceProviderInitializeLambda123(
    private val servicesRegistry: ServicesRegistry,
) : Lambda<SendPrivacyUpdateRequest>(0), () -> SendPrivacyUpdateRequest {
    override fun invoke(): SendPrivacyUpdateRequest = 
        SendPrivacyUpdateRequest(
            getPrivacyUpdateRequest = servicesRegistry.resolveService(ServiceKey("", GetPrivacyUpdateRequest::class)) as GetPrivacyUpdateRequest,
            getRequestPolicy = servicesRegistry.resolveService(ServiceKey("other_req", GetRequestPolicy::class)) as GetRequestPolicy,
            gatewayClient = servicesRegistry.resolveService(ServiceKey("", GatewayClient::class)) as GatewayClient,
        )
}
