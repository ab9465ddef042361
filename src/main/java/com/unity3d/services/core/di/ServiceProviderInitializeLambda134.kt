/*
 * Returns the GetAdAssetLoader built by provideGetAdCacheAssetLoader from the registry's Android
 * Context. It has the same shape as the web-view cache loader factory but calls a different
 * provider function.
 */
package com.unity3d.services.core.di

import android.content.Context
import com.unity3d.ads.adplayer.GetAdAssetLoader
import com.unity3d.ads.adplayer.provideGetAdCacheAssetLoader
import kotlin.jvm.internal.Lambda

internal class ServiceProviderInitializeLambda134(
    private val servicesRegistry: ServicesRegistry,
) : Lambda<GetAdAssetLoader>(0), () -> GetAdAssetLoader {
    override fun invoke(): GetAdAssetLoader = provideGetAdCacheAssetLoader(
        context = servicesRegistry.resolveService(ServiceKey("", Context::class)) as Context,
    )
}
