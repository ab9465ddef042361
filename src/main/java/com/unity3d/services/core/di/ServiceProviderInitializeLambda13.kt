/*
 * Returns the migration built by ServiceProvider.provideFetchGLInfoDataMigration and feeds it the
 * GetOpenGLRendererInfo resolved from the registry. Unlike the default data migration factory, it
 * needs the registry, so it is a class that holds one rather than a singleton.
 */
package com.unity3d.services.core.di

import DataMessage
import com.unity3d.ads.core.domain.GetOpenGLRendererInfo
import kotlin.jvm.internal.Lambda
import o1.c_2

internal class ServiceProviderInitializeLambda13(
    private val servicesRegistry: ServicesRegistry,
) : Lambda<c_2<DataMessage>>(0), () -> c_2<DataMessage> {
    override fun invoke(): c_2<DataMessage> = 
        
            ServiceProvider.provideFetchGLInfoDataMigration(
            getOpenGLRendererInfo = servicesRegistry.resolveService(ServiceKey("", GetOpenGLRendererInfo::class)) as GetOpenGLRendererInfo
            ,
        )
}
