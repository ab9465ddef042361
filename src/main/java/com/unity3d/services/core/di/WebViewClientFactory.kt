/*
 * Creates a new AndroidWebViewClient on each invoke from three resolved collaborators:
 * GetWebViewCacheAssetLoader, GetAdAssetLoader and GetCachedAsset. Like
 * RemoteCacheDataSourceFactory, it calls the constructor directly instead of going through
 * ServiceProvider.
 */
package com.unity3d.services.core.di

import com.unity3d.ads.adplayer.AndroidWebViewClient
import com.unity3d.ads.adplayer.GetAdAssetLoader
import com.unity3d.ads.adplayer.GetWebViewCacheAssetLoader
import com.unity3d.ads.core.domain.GetCachedAsset

internal class WebViewClientFactory(
    private val registry: ServicesRegistry
) : () -> AndroidWebViewClient {
    override fun invoke(): AndroidWebViewClient {
        val getWebViewCacheAssetLoader: GetWebViewCacheAssetLoader =
            registry.resolveService(ServiceKey("", GetWebViewCacheAssetLoader::class))
        val getAdAssetLoader: GetAdAssetLoader = registry.resolveService(ServiceKey("", GetAdAssetLoader::class))
        val getCachedAsset: GetCachedAsset = registry.resolveService(ServiceKey("", GetCachedAsset::class))
        // Named arguments bind each loader to its matching constructor parameter, so the order of
        // the lookups above does not matter.
        return AndroidWebViewClient(
            getWebViewCacheAssetLoader = getWebViewCacheAssetLoader,
            getAdAssetLoader = getAdAssetLoader,
            getCachedAsset = getCachedAsset,
        )
    }
}
