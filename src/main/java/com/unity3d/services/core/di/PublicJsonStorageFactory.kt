/*
 * A singleton factory that returns ServiceProvider's JsonStorage for the PUBLIC storage type. The
 * reader factories use that type's name as their lookup key.
 */
package com.unity3d.services.core.di

import com.unity3d.services.core.device.StorageManager
import com.unity3d.services.core.misc.JsonStorage

internal object PublicJsonStorageFactory: () -> JsonStorage {

    override fun invoke(): JsonStorage {
        return ServiceProvider.provideJsonStorage(StorageManager.StorageType.PUBLIC)
    }
}
