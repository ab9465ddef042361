/*
 * Stateless singleton that creates a new AndroidStorageManager on each invoke. The StorageManager
 * here is the ads data-manager interface, not the device StorageManager whose storage type names
 * key the JSON storage.
 */
package com.unity3d.services.core.di

import com.unity3d.ads.core.data.manager.AndroidStorageManager
import com.unity3d.ads.core.data.manager.StorageManager
import kotlin.jvm.internal.Lambda

internal object ServiceProviderInitializeLambda130 : Lambda<StorageManager>(0), () -> StorageManager {
    override fun invoke(): StorageManager = 
        AndroidStorageManager()
}
