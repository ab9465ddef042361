/*
 * Wires the InitializeSDK task from ten registry services: the shared dispatchers, a
 * ConfigFileFromLocalStorage task and eight initialize-state tasks. The sibling factories in this
 * package build most of these state tasks, such as InitializeStateConfigFactory and
 * InitializeStateLoadWebFactory, so resolving them here pulls in their own dependencies in turn.
 * Nothing is resolved until invoke runs, so every key must be registered by then.
 */
package com.unity3d.services.core.di

import com.unity3d.services.core.domain.ISDKDispatchers
import com.unity3d.services.core.domain.task.ConfigFileFromLocalStorage
import com.unity3d.services.core.domain.task.InitializeSDK
import com.unity3d.services.core.domain.task.InitializeStateComplete
import com.unity3d.services.core.domain.task.InitializeStateConfig
import com.unity3d.services.core.domain.task.InitializeStateCreate
import com.unity3d.services.core.domain.task.InitializeStateCreateWithRemote
import com.unity3d.services.core.domain.task.InitializeStateError
import com.unity3d.services.core.domain.task.InitializeStateLoadCache
import com.unity3d.services.core.domain.task.InitializeStateLoadWeb
import com.unity3d.services.core.domain.task.InitializeStateReset

internal class InitializeSDKFactory(
    private val registry: ServicesRegistry,
) : () -> InitializeSDK {
    override fun invoke(): InitializeSDK {
        // Each argument is resolved in the order written, and that order must match
        // InitializeSDK's constructor parameters. Each lookup keys on its class, so adding a state
        // needs both a parameter here and a registry entry.
        return InitializeSDK(
            registry.resolveService(
                ServiceKey("", ISDKDispatchers::class)
            ),
            registry.resolveService(
                ServiceKey("", ConfigFileFromLocalStorage::class)
            ),
            registry.resolveService(
                ServiceKey("", InitializeStateReset::class)
            ),
            registry.resolveService(
                ServiceKey("", InitializeStateError::class)
            ),
            registry.resolveService(
                ServiceKey("", InitializeStateConfig::class)
            ),
            registry.resolveService(
                ServiceKey("", InitializeStateCreate::class)
            ),
            registry.resolveService(
                ServiceKey("", InitializeStateLoadCache::class)
            ),
            registry.resolveService(
                ServiceKey("", InitializeStateCreateWithRemote::class)
            ),
            registry.resolveService(
                ServiceKey("", InitializeStateLoadWeb::class)
            ),
            registry.resolveService(
                ServiceKey("", InitializeStateComplete::class)
            ),
        )
    }
}
