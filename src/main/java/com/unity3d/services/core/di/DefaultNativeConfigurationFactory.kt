/*
 * Supplies ServiceProvider's default NativeConfiguration and takes nothing from the registry.
 */
package com.unity3d.services.core.di

import sg.NativeConfiguration

internal object DefaultNativeConfigurationFactory : () -> NativeConfiguration {
    override fun invoke(): NativeConfiguration {
        return ServiceProvider.provideDefaultNativeConfiguration()
    }
}
