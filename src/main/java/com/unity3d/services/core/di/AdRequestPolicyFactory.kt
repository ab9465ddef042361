/*
 * Produces the GetRequestPolicy for ad requests by resolving SessionRepository from the registry
 * and handing it to ServiceProvider.provideAdRequestPolicy.
 */
package com.unity3d.services.core.di

import com.unity3d.ads.core.data.repository.SessionRepository
import com.unity3d.ads.core.domain.GetRequestPolicy

internal class AdRequestPolicyFactory(
    private val registry: ServicesRegistry
) : () -> GetRequestPolicy {
    override fun invoke(): GetRequestPolicy {
        // The lookup runs on every invoke, not at construction, so SessionRepository only has to
        // be registered before the first call.
        val sessionRepository: SessionRepository = registry.resolveService(ServiceKey("", SessionRepository::class))
        return ServiceProvider.provideAdRequestPolicy(
            sessionRepository = sessionRepository,
        )
    }
}
