/*
 * A singleton factory that constructs a new InMemoryTokenStorage on each invoke and takes no
 * dependencies from the registry.
 */
package com.unity3d.services.core.di

import com.unity3d.services.ads.token.InMemoryTokenStorage
import com.unity3d.services.ads.token.TokenStorage

internal object TokenStorageFactory: () -> TokenStorage {

    override fun invoke(): TokenStorage {
        return InMemoryTokenStorage()
    }
}
