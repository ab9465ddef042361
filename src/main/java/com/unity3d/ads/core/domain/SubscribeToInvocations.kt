/*
 * Invokes the onSubscription callback and returns once that suspend call completes.
 */
package com.unity3d.ads.core.domain

import com.unity3d.ads.adplayer.Invocation
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun subscribeToInvocations(collector: FlowCollector<Invocation>, onSubscription: suspend () -> Unit) {
    onSubscription()
}
