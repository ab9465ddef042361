/*
 * Constructs a new GetPrivacyUpdateRequest on each invoke, wrapping the
 * GetUniversalRequestForPayLoad taken from the registry.
 */
package com.unity3d.services.core.di

import com.unity3d.ads.core.domain.GetPrivacyUpdateRequest
import com.unity3d.ads.core.domain.GetUniversalRequestForPayLoad
import kotlin.jvm.internal.Lambda

internal class ServiceProviderInitializeLambda122(
    private val servicesRegistry: ServicesRegistry,
) : Lambda<GetPrivacyUpdateRequest>(0), () -> GetPrivacyUpdateRequest {
    override fun invoke(): GetPrivacyUpdateRequest = 
        GetPrivacyUpdateRequest(
            getUniversalRequestForPayload = servicesRegistry.resolveService(ServiceKey("", GetUniversalRequestForPayLoad::class)) as GetUniversalRequestForPayLoad,
        )
}
