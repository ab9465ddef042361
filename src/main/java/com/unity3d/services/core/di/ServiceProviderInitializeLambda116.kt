/*
 * Constructs a new GetAndroidAdPlayerContext each time invoke runs, taking the device-info and
 * session repositories from the registry it was given.
 */
package com.unity3d.services.core.di

import com.unity3d.ads.core.data.repository.DeviceInfoRepository
import com.unity3d.ads.core.data.repository.SessionRepository
import com.unity3d.ads.core.domain.GetAndroidAdPlayerContext
import kotlin.jvm.internal.Lambda

internal class ServiceProviderInitializeLambda116(
    private val servicesRegistry: ServicesRegistry,
) : Lambda<GetAndroidAdPlayerContext>(0), () -> GetAndroidAdPlayerContext {
    override fun invoke(): GetAndroidAdPlayerContext = 
        GetAndroidAdPlayerContext(
            deviceInfoRepository = servicesRegistry.resolveService(ServiceKey("", DeviceInfoRepository::class)) as DeviceInfoRepository,
            sessionRepository = servicesRegistry.resolveService(ServiceKey("", SessionRepository::class)) as SessionRepository,
        )
}
