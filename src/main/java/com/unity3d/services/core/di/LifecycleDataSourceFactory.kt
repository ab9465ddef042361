/*
 * Supplies a LifecycleDataSource with no dependencies by constructing a new
 * AndroidLifecycleDataSource on every invoke. DynamicDeviceInfoDataSourceFactory resolves this
 * type.
 */
package com.unity3d.services.core.di

import com.unity3d.ads.core.data.datasource.AndroidLifecycleDataSource
import com.unity3d.ads.core.data.datasource.LifecycleDataSource

internal object LifecycleDataSourceFactory : () -> LifecycleDataSource {
    override fun invoke(): LifecycleDataSource {
        return AndroidLifecycleDataSource()
    }
}
