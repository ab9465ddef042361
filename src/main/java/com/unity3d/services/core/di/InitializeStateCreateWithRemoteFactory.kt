/*
 * Builds the InitializeStateCreateWithRemote task, whose single dependency is the ISDKDispatchers
 * resolved from the registry. InitializeSDKFactory then resolves the task by its class.
 */
package com.unity3d.services.core.di

import com.unity3d.services.core.domain.ISDKDispatchers
import com.unity3d.services.core.domain.task.InitializeStateCreateWithRemote

internal class InitializeStateCreateWithRemoteFactory(
    private val registry: ServicesRegistry,
) : () -> InitializeStateCreateWithRemote {
    override fun invoke(): InitializeStateCreateWithRemote {
        return InitializeStateCreateWithRemote(
            registry.resolveService(
                ServiceKey("", ISDKDispatchers::class)
            ),
        )
    }
}
