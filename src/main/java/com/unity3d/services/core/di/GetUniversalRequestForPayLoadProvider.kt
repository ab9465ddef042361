/*
 * Wraps the GetUniversalRequestSharedData service into a GetUniversalRequestForPayLoad through
 * ServiceProvider. It forms the middle link between GetUniversalRequestSharedDataProvider and
 * GetInitializationRequestProvider.
 */
package com.unity3d.services.core.di

import com.unity3d.ads.core.domain.GetUniversalRequestForPayLoad
import com.unity3d.ads.core.domain.GetUniversalRequestSharedData

internal class GetUniversalRequestForPayLoadProvider(
    private val registry: ServicesRegistry,
) : Function0<GetUniversalRequestForPayLoad> {
    override fun invoke(): GetUniversalRequestForPayLoad {
        return ServiceProvider.provideGetUniversalRequestForPayLoad(
            registry.resolveService(
                ServiceKey(
                    named = "",
                    type = GetUniversalRequestSharedData::class,
                )
            ) as GetUniversalRequestSharedData
        )
    }
}
