/*
 * Builds a MediationRepository from the MediationDataSource resolved by type.
 * GetClientInfoProvider then takes the result as its second input.
 */
package com.unity3d.services.core.di

import com.unity3d.ads.core.data.datasource.MediationDataSource
import com.unity3d.ads.core.data.repository.MediationRepository

internal class MediationRepositoryProvider(
    private val registry: ServicesRegistry,
) : Function0<MediationRepository> {
    override fun invoke(): MediationRepository {
        return ServiceProvider.provideMediationRepository(
            registry.resolveService(
                ServiceKey(
                    named = "",
                    type = MediationDataSource::class,
                )
            ) as MediationDataSource
        )
    }
}
