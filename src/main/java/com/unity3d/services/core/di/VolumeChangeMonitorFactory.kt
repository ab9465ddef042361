/*
 * Builds a VolumeChangeMonitor from the static SharedInstances.webViewEventSender and the
 * VolumeChange resolved from the registry. VolumeChangeFactory is the factory here that produces
 * that type.
 */
package com.unity3d.services.core.di

import com.unity3d.services.core.device.VolumeChange
import com.unity3d.services.core.device.VolumeChangeMonitor
import com.unity3d.services.core.webview.bridge.SharedInstances

internal class VolumeChangeMonitorFactory(
    private val registry: ServicesRegistry
): () -> VolumeChangeMonitor {
    override fun invoke() = VolumeChangeMonitor(
        SharedInstances.webViewEventSender,
        registry.resolveService(ServiceKey("", VolumeChange::class))
    )
}
