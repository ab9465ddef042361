/*
 * Builds the GetAdDataRefreshRequest use case on demand. invoke looks up four collaborators in the
 * shared ServicesRegistry, casts each one to its expected type and passes them in that order to
 * ServiceProvider.provideGetAdDataRefreshRequest.
 */
package com.unity3d.services.core.di

import com.unity3d.ads.core.data.repository.CampaignRepository
import com.unity3d.ads.core.data.repository.DeviceInfoRepository
import com.unity3d.ads.core.data.repository.SessionRepository
import com.unity3d.ads.core.domain.GetAdDataRefreshRequest
import com.unity3d.ads.core.domain.GetUniversalRequestForPayLoad

import kotlin.jvm.functions.Function0

internal class AdDataRefreshRequestFactory(
    val registry: ServicesRegistry
) : Function0<GetAdDataRefreshRequest> {
    /**
     * Provides the [GetAdDataRefreshRequest] use case
     */
    override fun invoke(): GetAdDataRefreshRequest {
        // Kotlin evaluates these arguments left to right, so a failed lookup or cast throws before
        // the later lookups run, and no use case is built.
        return ServiceProvider.provideGetAdDataRefreshRequest(
            registry.resolveService(ServiceKey("", GetUniversalRequestForPayLoad::class)) as GetUniversalRequestForPayLoad,
            registry.resolveService(ServiceKey("", SessionRepository::class)) as SessionRepository,
            registry.resolveService(ServiceKey("", DeviceInfoRepository::class)) as DeviceInfoRepository,
            registry.resolveService(ServiceKey("", CampaignRepository::class)) as CampaignRepository
        )
    }
}
