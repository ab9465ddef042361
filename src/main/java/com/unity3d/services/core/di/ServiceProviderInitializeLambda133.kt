/*
 * Delegates to the top-level provideGetWebViewCacheAssetLoader, passing the Android Context
 * resolved from the registry, and returns its GetWebViewCacheAssetLoader; the Context is fetched
 * again on every invoke.
 */
package com.unity3d.services.core.di

import android.content.Context
import com.unity3d.ads.adplayer.GetWebViewCacheAssetLoader
import com.unity3d.ads.adplayer.provideGetWebViewCacheAssetLoader
import kotlin.jvm.internal.Lambda

internal class ServiceProviderInitializeLambda133(
    private val servicesRegistry: ServicesRegistry,
) : Lambda<GetWebViewCacheAssetLoader>(0), () -> GetWebViewCacheAssetLoader {
    override fun invoke(): GetWebViewCacheAssetLoader = provideGetWebViewCacheAssetLoader(
        context = servicesRegistry.resolveService(ServiceKey("", Context::class)) as Context,
    )
}
