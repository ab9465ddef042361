/*
 * Assembles the GetInitializationRequest service from five registry lookups and passes them to
 * ServiceProvider.provideGetInitializationRequest. It joins this package's request chain:
 * GetUniversalRequestForPayLoad comes from GetUniversalRequestForPayLoadProvider and GetClientInfo
 * from GetClientInfoProvider. InitializeBoldSdkProvider in turn resolves the result.
 */
package com.unity3d.services.core.di

import com.unity3d.ads.core.data.repository.DeviceInfoRepository
import com.unity3d.ads.core.data.repository.LegacyUserConsentRepository
import com.unity3d.ads.core.data.repository.SessionRepository
import com.unity3d.ads.core.domain.GetClientInfo
import com.unity3d.ads.core.domain.GetInitializationRequest
import com.unity3d.ads.core.domain.GetUniversalRequestForPayLoad

internal class GetInitializationRequestProvider(
    private val registry: ServicesRegistry,
) : Function0<GetInitializationRequest> {
    override fun invoke(): GetInitializationRequest {
        // Lookups run left to right in the order shown: payload builder, client info, session
        // repository, device info repository, legacy user consent repository. That order is
        // positional and must match provideGetInitializationRequest. A mismatched registry entry
        // fails at its as cast with ClassCastException.
        return ServiceProvider.provideGetInitializationRequest(
            registry.resolveService(
                ServiceKey(
                    named = "",
                    type = GetUniversalRequestForPayLoad::class,
                )
            ) as GetUniversalRequestForPayLoad,
            registry.resolveService(
                ServiceKey(
                    named = "",
                    type = GetClientInfo::class,
                )
            ) as GetClientInfo,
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
                    type = LegacyUserConsentRepository::class,
                )
            ) as LegacyUserConsentRepository,
        )
    }
}
