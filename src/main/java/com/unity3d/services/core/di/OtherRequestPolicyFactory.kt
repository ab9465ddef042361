/*
 * Produces the GetRequestPolicy that ServiceProvider.provideOtherRequestPolicy builds from the
 * registry's SessionRepository, following the same pattern as the ad, init and operative event
 * policy factories.
 */
package com.unity3d.services.core.di

import com.unity3d.ads.core.data.repository.SessionRepository
import com.unity3d.ads.core.domain.GetRequestPolicy

internal class OtherRequestPolicyFactory(
    private val registry: ServicesRegistry
) : () -> GetRequestPolicy {
    override fun invoke(): GetRequestPolicy {
        val sessionRepository: SessionRepository = registry.resolveService(ServiceKey("", SessionRepository::class))
        return ServiceProvider.provideOtherRequestPolicy(
            sessionRepository = sessionRepository,
        )
    }
}
