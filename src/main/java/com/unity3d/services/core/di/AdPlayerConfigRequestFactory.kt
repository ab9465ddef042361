/*
 * Builds the GetAdPlayerConfigRequest use case from one dependency, a
 * GetUniversalRequestForPayLoad resolved from the registry and handed to ServiceProvider.
 */
package com.unity3d.services.core.di

import com.unity3d.ads.core.domain.GetAdPlayerConfigRequest
import com.unity3d.ads.core.domain.GetUniversalRequestForPayLoad

import kotlin.jvm.functions.Function0

internal class AdPlayerConfigRequestFactory(
    val registry: ServicesRegistry
) : Function0<GetAdPlayerConfigRequest> {
    /**
     * Provides the use case for the ad player config request
     */
    override fun invoke(): GetAdPlayerConfigRequest {
        // If the registry returns an object of another type, the as cast throws
        // ClassCastException.
        return ServiceProvider.provideGetAdPlayerConfigRequest(
            registry.resolveService(ServiceKey("", GetUniversalRequestForPayLoad::class)) as GetUniversalRequestForPayLoad
        )
    }
}
