/*
 * Returns a new AndroidOmidManager on each invoke, exposed as OmidManager, without using the
 * registry.
 */
package com.unity3d.services.core.di

import com.unity3d.ads.core.data.manager.AndroidOmidManager
import com.unity3d.ads.core.data.manager.OmidManager

import kotlin.jvm.functions.Function0

internal object OmidManagerFactory : Function0<OmidManager> {
    override fun invoke(): OmidManager {
        return AndroidOmidManager()
    }
}
