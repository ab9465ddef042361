/*
 * A stateless singleton factory that delegates to ServiceProvider for a JsonStorage of the PRIVATE
 * storage type. It needs no registry lookups.
 */
package com.unity3d.services.core.di

import com.unity3d.services.core.device.StorageManager
import com.unity3d.services.core.misc.JsonStorage

internal object PrivateJsonStorageFactory : () -> JsonStorage {

    override fun invoke(): JsonStorage {
        return ServiceProvider.provideJsonStorage(StorageManager.StorageType.PRIVATE)
    }
}
