/*
 * Restores the receipts of a RestorePurchases state in order. For each receipt it looks up a
 * stored product whose plans include the receipt's product id, then validates that receipt and
 * waits for the validation to finish. When no match is found, it reports a RestorationFailed state
 * instead.
 */
package io.fenteno.google

import io.fenteno.billing.Store
import io.fenteno.ext.DistributionType
import io.fenteno.ext.State
import io.fenteno.managers.PLYManager
import io.fenteno.models.PLYError

/**
 * Any other State type makes the cast throw. A receipt that fails lookup does not stop the loop,
 * so later receipts are still processed.
 */
internal suspend fun GoogleStore.restorePurchases(state : State) {
    (state as State.RestorePurchases).list.forEachIndexed { index, purchaseReceipt ->

        val product = PLYManager.storage.products.firstOrNull {
            it.plans.any { plan -> plan.store_product_id == purchaseReceipt.productId }
        }

        product?.let {
            val plan = product.plans.firstOrNull { plan -> plan.store_product_id == purchaseReceipt.productId }

            if (plan == null) {
                updateState(
                    State.RestorationFailed(state.isSilent).apply {
                        error = PLYError.ProductNotFound.also { it.message = "Plan not found for ${purchaseReceipt.productId}" }
                    }
                )
            } else {
                // currentPurchase is replaced for each matched receipt before its validation
                // starts.
                currentPurchase = Store.Purchase(
                    plan = plan,
                    product = product
                )
                // isLastValidation is true only for the final index, for example index 2 of three
                // receipts. If that last receipt fails lookup, no validation call receives true.
                validator.validate(
                    purchaseReceipt.copy(
                        shouldConsume = plan.type == DistributionType.CONSUMABLE
                    ),
                    isRestoration = true,
                    isSilent = state.isSilent,
                    isLastValidation = state.list.lastIndex == index
                ).join()
            }
        } ?: run {
            updateState(
                State.RestorationFailed(state.isSilent).apply {
                    error = PLYError.ProductNotFound.also { it.message = "Product not found for ${purchaseReceipt.productId}" }
                }
            )
        }
    }
}
