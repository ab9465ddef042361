/*
 * Validates the receipts of a SynchronizePurchases state one at a time against the first stored
 * product that has a matching plan id. Receipts without a match are skipped, and any failure is
 * logged instead of rethrown.
 */
package io.fenteno.google

import io.fenteno.ext.PLYLogger
import io.fenteno.ext.State
import io.fenteno.managers.PLYManager

internal suspend fun GoogleStore.synchronizePurchases(state: State) {
    // This catch also covers a state of the wrong type. Any throw ends the loop, and the remaining
    // receipts are not processed.
    try {
        (state as State.SynchronizePurchases).let { synchronizePurchasesState ->
            synchronizePurchasesState.list.forEach { purchaseReceipt ->
                PLYManager.storage.products.firstOrNull {
                    it.plans.any { plan -> plan.store_product_id == purchaseReceipt.productId }
                }?.let { product ->
                    validator.synchronize(
                        purchaseReceipt,
                        product,
                        synchronizePurchasesState.auto
                    ).join()
                }
            }
        }
    } catch (t: Throwable) {
        PLYLogger.e("Unable to sync purchases", t)
    }
}
