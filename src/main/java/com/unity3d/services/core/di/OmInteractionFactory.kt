/*
 * Builds the OmInteraction use case from the open measurement repository and the diagnostic event
 * sender, both resolved from the registry.
 */
package com.unity3d.services.core.di

import com.unity3d.ads.core.data.repository.OpenMeasurementRepository
import com.unity3d.ads.core.domain.SendDiagnosticEvent
import com.unity3d.ads.core.domain.om.OmInteraction

import kotlin.jvm.functions.Function0

internal class OmInteractionFactory(
    val registry: ServicesRegistry
) : Function0<OmInteraction> {
    /**
     * Provides the use case for starting an open measurement session
     */
    override fun invoke(): OmInteraction {
        // The repository is resolved before the diagnostic sender to match the provider's
        // parameter order. The value is returned through the OmInteraction type that callers of
        // invoke receive.
        return ServiceProvider.provideOMStartSession(
            registry.resolveService(ServiceKey("", OpenMeasurementRepository::class)) as OpenMeasurementRepository,
            registry.resolveService(ServiceKey("", SendDiagnosticEvent::class)) as SendDiagnosticEvent
        )
    }

}
