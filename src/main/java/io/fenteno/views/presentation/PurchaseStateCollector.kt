/*
 * Flow collector that forwards every State it receives to the view model's onPurchaseStateChanged,
 * suspending until that call returns.
 */
package io.fenteno.views.presentation

import io.fenteno.ext.State
import kotlinx.coroutines.flow.FlowCollector

internal class PurchaseStateCollector(
    private val model: PLYPresentationViewModel
) : FlowCollector<State> {
    override suspend fun emit(value: State) {
        model.onPurchaseStateChanged(value)
    }
}
