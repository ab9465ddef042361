/*
 * Builds GetUniversalRequestSharedData from four registry lookups: shared data timestamps, session
 * repository, device info repository and developer consent repository. The result is the single
 * input that GetUniversalRequestForPayLoadProvider needs.
 */
package com.unity3d.services.core.di

import com.unity3d.ads.core.data.repository.DeveloperConsentRepository
import com.unity3d.ads.core.data.repository.DeviceInfoRepository
import com.unity3d.ads.core.data.repository.SessionRepository
import com.unity3d.ads.core.domain.GetSharedDataTimestamps
import com.unity3d.ads.core.domain.GetUniversalRequestSharedData

internal class GetUniversalRequestSharedDataProvider(
    private val registry: ServicesRegistry,
) : Function0<GetUniversalRequestSharedData> {
    override fun invoke(): GetUniversalRequestSharedData {
        // Arguments are positional and evaluated left to right, so this sequence must stay aligned
        // with the parameters of provideGetUniversalRequestSharedData. The DeviceInfoRepository
        // here is the type DeviceInfoRepositoryProvider builds, so it depends on that provider's
        // three data sources being available.
        return ServiceProvider.provideGetUniversalRequestSharedData(
            registry.resolveService(
                ServiceKey(
                    named = "",
                    type = GetSharedDataTimestamps::class,
                )
            ) as GetSharedDataTimestamps,
            registry.resolveService(
                ServiceKey(
                    named = "",
                    type = SessionRepository::class,
                )
            ) as SessionRepository,
            registry.resolveService(
                ServiceKey(
                    named = "",
                    type = DeviceInfoRepository::class,
                )
            ) as DeviceInfoRepository,
            registry.resolveService(
                ServiceKey(
                    named = "",
                    type = DeveloperConsentRepository::class,
                )
            ) as DeveloperConsentRepository,
        )
    }
}
