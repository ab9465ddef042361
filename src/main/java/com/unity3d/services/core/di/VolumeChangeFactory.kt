/*
 * A singleton factory that creates a new VolumeChangeContentObserver on every invoke and exposes
 * it only as a VolumeChange.
 */
package com.unity3d.services.core.di

import com.unity3d.services.core.device.VolumeChange
import com.unity3d.services.core.device.VolumeChangeContentObserver

internal object VolumeChangeFactory : () -> VolumeChange {
    override fun invoke(): VolumeChange = VolumeChangeContentObserver()
}
