/*
 * Builds the GetAdRequest use case. invoke resolves five collaborators from the registry, casts
 * each one and passes them to ServiceProvider.provideGetAdRequest. The first four are the same
 * types, in the same order, that AdDataRefreshRequestFactory uses, followed by a
 * WebviewConfigurationDataSource.
 */
package com.unity3d.services.core.di

import com.unity3d.ads.core.data.datasource.WebviewConfigurationDataSource
import com.unity3d.ads.core.data.repository.CampaignRepository
import com.unity3d.ads.core.data.repository.DeviceInfoRepository
import com.unity3d.ads.core.data.repository.SessionRepository
import com.unity3d.ads.core.domain.GetAdRequest
import com.unity3d.ads.core.domain.GetUniversalRequestForPayLoad

import kotlin.jvm.functions.Function0

internal class AdRequestFactory(
    val registry: ServicesRegistry
) : Function0<GetAdRequest> {
    /**
     * Provides the use case for the ad request
     */
    override fun invoke(): GetAdRequest {
        // Every call to invoke repeats all five lookups, because nothing is cached in this
        // factory. Whether each call gets a fresh GetAdRequest depends on ServiceProvider.
        return ServiceProvider.provideGetAdRequest(
            registry.resolveService(ServiceKey("", GetUniversalRequestForPayLoad::class)) as GetUniversalRequestForPayLoad,
            registry.resolveService(ServiceKey("", SessionRepository::class)) as SessionRepository,
            registry.resolveService(ServiceKey("", DeviceInfoRepository::class)) as DeviceInfoRepository,
            registry.resolveService(ServiceKey("", CampaignRepository::class)) as CampaignRepository,
            registry.resolveService(ServiceKey("", WebviewConfigurationDataSource::class)) as WebviewConfigurationDataSource
        )
    }
}
