/*
 * Supplies GetInitializationCompletedRequest by resolving GetUniversalRequestForPayLoad and
 * DeviceInfoRepository from the registry and passing them to
 * ServiceProvider.provideGetInitializationCompletedRequest.
 */
package com.unity3d.services.core.di

import com.unity3d.ads.core.data.repository.DeviceInfoRepository
import com.unity3d.ads.core.domain.GetInitializationCompletedRequest
import com.unity3d.ads.core.domain.GetUniversalRequestForPayLoad
import kotlin.jvm.internal.Lambda

internal class ServiceProviderInitializeLambda117(
    private val servicesRegistry: ServicesRegistry,
) : Lambda<GetInitializationCompletedRequest>(0), () -> GetInitializationCompletedRequest {
    override fun invoke(): GetInitializationCompletedRequest = 
        ServiceProvider.provideGetInitializationCompletedRequest(
            getUniversalRequestForPayLoad = servicesRegistry.resolveService(ServiceKey("", GetUniversalRequestForPayLoad::class)) as GetUniversalRequestForPayLoad,
            androidDeviceInfoRepository = servicesRegistry.resolveService(ServiceKey("", DeviceInfoRepository::class)) as DeviceInfoRepository,
        )
}
