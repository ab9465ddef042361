/*
 * Produces the GetRequestPolicy for init requests from the registry's SessionRepository. It
 * differs from the other policy factories only in calling
 * ServiceProvider.provideInitRequestPolicy.
 */
package com.unity3d.services.core.di

import com.unity3d.ads.core.data.repository.SessionRepository
import com.unity3d.ads.core.domain.GetRequestPolicy

internal class InitRequestPolicyFactory(
    private val registry: ServicesRegistry
) : () -> GetRequestPolicy {
    override fun invoke(): GetRequestPolicy {
        val sessionRepository: SessionRepository = registry.resolveService(ServiceKey("", SessionRepository::class))
        return ServiceProvider.provideInitRequestPolicy(
            sessionRepository = sessionRepository,
        )
    }
}
