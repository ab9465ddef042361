/*
 * Builds GetClientInfo from the SessionRepository and the MediationRepository that
 * MediationRepositoryProvider produces. GetInitializationRequestProvider then resolves the result
 * as one of its own inputs.
 */
package com.unity3d.services.core.di

import com.unity3d.ads.core.data.repository.MediationRepository
import com.unity3d.ads.core.data.repository.SessionRepository
import com.unity3d.ads.core.domain.GetClientInfo

internal class GetClientInfoProvider(
    private val registry: ServicesRegistry,
) : Function0<GetClientInfo> {
    override fun invoke(): GetClientInfo {
        // The two positional arguments are resolved left to right and must keep the parameter
        // order of provideGetClientInfo.
        return ServiceProvider.provideGetClientInfo(
            registry.resolveService(
                ServiceKey(
                    named = "",
                    type = SessionRepository::class,
                )
            ) as SessionRepository,
            registry.resolveService(
                ServiceKey(
                    named = "",
                    type = MediationRepository::class,
                )
            ) as MediationRepository,
        )
    }
}
