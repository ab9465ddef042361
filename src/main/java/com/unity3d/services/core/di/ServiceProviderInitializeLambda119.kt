/*
 * Creates a fresh AndroidHandleOpenUrl, returned as HandleOpenUrl, each time invoke runs, and
 * gives it the Android Context held in the registry.
 */
package com.unity3d.services.core.di

import android.content.Context
import com.unity3d.ads.core.domain.AndroidHandleOpenUrl
import com.unity3d.ads.core.domain.HandleOpenUrl
import kotlin.jvm.internal.Lambda

internal class ServiceProviderInitializeLambda119(
    private val servicesRegistry: ServicesRegistry,
) : Lambda<HandleOpenUrl>(0), () -> HandleOpenUrl {
    override fun invoke(): HandleOpenUrl = 
        AndroidHandleOpenUrl(
            context = servicesRegistry.resolveService(ServiceKey("", Context::class)) as Context,
        )
}
