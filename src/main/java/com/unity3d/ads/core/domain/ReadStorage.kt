/*
 * Suspends on Storage.read with the first parameter cast to String until the callback-wrapped
 * continuation is resumed.
 */
package com.unity3d.ads.core.domain

import com.unity3d.ads.core.utils.ContinuationFromCallback
import com.unity3d.services.core.api.Storage
import kotlin.coroutines.suspendCoroutine

internal suspend fun readStorage(parameters: Array<Any>) = suspendCoroutine { continuation ->
    Storage.read(parameters[0] as String, ContinuationFromCallback(continuation))
}
