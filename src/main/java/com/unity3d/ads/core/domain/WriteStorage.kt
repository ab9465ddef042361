/*
 * Suspends on Storage.write, taking the first parameter as a String, until the continuation passed
 * as its callback resumes.
 */
package com.unity3d.ads.core.domain

import com.unity3d.ads.core.utils.ContinuationFromCallback
import com.unity3d.services.core.api.Storage
import kotlin.coroutines.suspendCoroutine

internal suspend fun writeStorage(parameters: Array<Any>) = suspendCoroutine { continuation ->
    Storage.write(parameters[0] as String, ContinuationFromCallback(continuation))
}
