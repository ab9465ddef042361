/*
 * Suspends on Storage.delete with two String arguments from the parameter array; an absent or
 * non-String element throws before Storage runs.
 */
package com.unity3d.ads.core.domain

import com.unity3d.ads.core.utils.ContinuationFromCallback
import com.unity3d.services.core.api.Storage
import kotlin.coroutines.suspendCoroutine

internal suspend fun deleteStorage(parameters: Array<Any>) = suspendCoroutine { continuation ->
    Storage.delete(parameters[0] as String, parameters[1] as String, ContinuationFromCallback(continuation))
}
