/*
 * Builds the open measurement repository from the SDK dispatchers and an OmidManager, both
 * resolved from the registry. OmidManagerFactory produces objects of that OmidManager type, and
 * OmInteractionFactory in turn depends on this repository type.
 */
package com.unity3d.services.core.di

import com.unity3d.ads.core.data.manager.OmidManager
import com.unity3d.ads.core.data.repository.OpenMeasurementRepository
import com.unity3d.services.core.domain.ISDKDispatchers

import kotlin.jvm.functions.Function0

internal class OpenMeasurementRepositoryFactory(
    val registry: ServicesRegistry
) : Function0<OpenMeasurementRepository> {
    /**
     * Provides the open measurement repository
     */
    override fun invoke(): OpenMeasurementRepository {
        return ServiceProvider.provideOpenMeasurementRepository(
            registry.resolveService(ServiceKey("", ISDKDispatchers::class)) as ISDKDispatchers,
            registry.resolveService(ServiceKey("", OmidManager::class)) as OmidManager
        )
    }
}
