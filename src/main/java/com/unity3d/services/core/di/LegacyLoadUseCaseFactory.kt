/*
 * Builds the legacy load use case from six registry dependencies, passed in order to
 * ServiceProvider.provideLegacyLoadUseCase. One of them is the Load use case that LoadFactory also
 * builds, and the others are the SDK dispatchers, the ad repository, the initialization state,
 * diagnostic events and the session repository.
 */
package com.unity3d.services.core.di

import com.unity3d.ads.core.data.repository.AdRepository
import com.unity3d.ads.core.data.repository.SessionRepository
import com.unity3d.ads.core.domain.GetInitializationState
import com.unity3d.ads.core.domain.LegacyLoadUseCase
import com.unity3d.ads.core.domain.Load
import com.unity3d.ads.core.domain.SendDiagnosticEvent
import com.unity3d.services.core.domain.ISDKDispatchers

import kotlin.jvm.functions.Function0

internal class LegacyLoadUseCaseFactory(
    val registry: ServicesRegistry
) : Function0<LegacyLoadUseCase> {
    /**
     * Provides the use case for legacy ad loading
     */
    override fun invoke(): LegacyLoadUseCase {
        // Resolving Load is a nested registry lookup. Any exception raised while that dependency
        // is produced comes out of this invoke before AdRepository and the later arguments are
        // resolved.
        return ServiceProvider.provideLegacyLoadUseCase(
            registry.resolveService(ServiceKey("", ISDKDispatchers::class)) as ISDKDispatchers,
            registry.resolveService(ServiceKey("", Load::class)) as Load,
            registry.resolveService(ServiceKey("", AdRepository::class)) as AdRepository,
            registry.resolveService(ServiceKey("", GetInitializationState::class)) as GetInitializationState,
            registry.resolveService(ServiceKey("", SendDiagnosticEvent::class)) as SendDiagnosticEvent,
            registry.resolveService(ServiceKey("", SessionRepository::class)) as SessionRepository
        )
    }
}
