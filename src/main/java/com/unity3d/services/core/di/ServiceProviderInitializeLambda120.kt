/*
 * Yields GetOpenGLRendererInfo from ServiceProvider.provideGetOpenGLRendererInfo and supplies the
 * SessionRepository resolved from the registry at call time.
 */
package com.unity3d.services.core.di

import com.unity3d.ads.core.data.repository.SessionRepository
import com.unity3d.ads.core.domain.GetOpenGLRendererInfo
import kotlin.jvm.internal.Lambda

internal class ServiceProviderInitializeLambda120(
    private val servicesRegistry: ServicesRegistry,
) : Lambda<GetOpenGLRendererInfo>(0), () -> GetOpenGLRendererInfo {
    override fun invoke(): GetOpenGLRendererInfo = 
        ServiceProvider.provideGetOpenGLRendererInfo(
            sessionRepository = servicesRegistry.resolveService(ServiceKey("", SessionRepository::class)) as SessionRepository,
        )
}
