/*
 * Supplies the local CacheDataSource by constructing a new AndroidLocalCacheDataSource on every
 * invoke, with no registry dependencies.
 */
package com.unity3d.services.core.di

import com.unity3d.ads.core.data.datasource.AndroidLocalCacheDataSource
import com.unity3d.ads.core.data.datasource.CacheDataSource

internal object LocalCacheDataSourceFactory : () -> CacheDataSource {
    override fun invoke(): CacheDataSource {
        return AndroidLocalCacheDataSource()
    }
}
