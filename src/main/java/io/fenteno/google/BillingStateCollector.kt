/*
 * Forwards every State value this collector receives to the store's onStateChanged handler.
 */
package io.fenteno.google

import io.fenteno.ext.State
import kotlinx.coroutines.flow.FlowCollector

class BillingStateCollector(
    private val store: GoogleStore
) : FlowCollector<State> {

    override suspend fun emit(value: State) {
        store.onStateChanged(value)
    }
}
