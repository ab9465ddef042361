/*
 * Turns the callback-based Storage.clear into a suspend call whose single String argument comes
 * from an untyped parameter array.
 */
package com.unity3d.ads.core.domain

import com.unity3d.ads.core.utils.ContinuationFromCallback
import com.unity3d.services.core.api.Storage
import kotlin.coroutines.suspendCoroutine

internal suspend fun clearStorage(parameters: Array<Any>) = suspendCoroutine { continuation ->
    Storage.clear(parameters[0] as String, ContinuationFromCallback(continuation))

}
