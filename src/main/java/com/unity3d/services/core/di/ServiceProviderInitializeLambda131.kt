/*
 * Stateless singleton factory that returns a fresh AndroidSDKPropertiesManager, typed as
 * SDKPropertiesManager, on every invoke; it reads nothing from the registry.
 */
package com.unity3d.services.core.di

import com.unity3d.ads.core.data.manager.AndroidSDKPropertiesManager
import com.unity3d.ads.core.data.manager.SDKPropertiesManager
import kotlin.jvm.internal.Lambda

internal object ServiceProviderInitializeLambda131 : Lambda<SDKPropertiesManager>(0), () -> SDKPropertiesManager {
    override fun invoke(): SDKPropertiesManager = 
        AndroidSDKPropertiesManager()
}
