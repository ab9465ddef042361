/*
 * Suspends on Storage.getKeys, passing two Strings and a Boolean from the parameter array, until
 * the continuation wrapped as its callback resumes.
 */
package com.unity3d.ads.core.domain

import com.unity3d.ads.core.utils.ContinuationFromCallback
import com.unity3d.services.core.api.Storage
import kotlin.coroutines.suspendCoroutine

internal suspend fun getStorageKeys(parameters: Array<Any>) = suspendCoroutine { continuation ->
    Storage.getKeys(parameters[0] as String, parameters[1] as String, parameters[2] as Boolean, ContinuationFromCallback(continuation))
}
