/*
 * Builds IsOMActivated from the OpenMeasurementRepository resolved by type.
 * GetAndroidExposureUseCaseProvider consumes the result as the last of its sixteen inputs.
 */
package com.unity3d.services.core.di

import com.unity3d.ads.core.data.repository.OpenMeasurementRepository
import com.unity3d.ads.core.domain.om.IsOMActivated

internal class IsOmActivatedProvider(
    private val registry: ServicesRegistry,
) : Function0<IsOMActivated> {
    override fun invoke(): IsOMActivated {
        return ServiceProvider.provideIsOmActivated(
            registry.resolveService(
                ServiceKey(
                    named = "",
                    type = OpenMeasurementRepository::class,
                )
            ) as OpenMeasurementRepository
        )
    }
}
