/*
 * Turns restored purchases into receipts. Each PURCHASED entry fires one event through
 * PLYEventManager and adds one receipt. Then a single RestorePurchases state is published with
 * every receipt, or with an empty list when nothing qualifies.
 */
package io.fenteno.google

import com.android.billingclient.api.Purchase
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.State
import io.fenteno.managers.PLYEventManager
import io.fenteno.managers.PLYProductsManager
import io.fenteno.models.PLYPurchaseReceipt

fun BillingRepository.handleRestoredPurchases(list: List<Purchase>, isSilent: Boolean, triedToPurchaseProductId: String?) {
    val result = ArrayList<PLYPurchaseReceipt>(list.size)
    // Pending or unspecified purchases are dropped. Only the first product ID of each purchase is
    // used, so a multi-product purchase yields one receipt.
    list.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }.forEach { purchase ->
        purchase.products.first().let { productId ->
            PLYEventManager.newEvent(
                if (triedToPurchaseProductId == productId) {
                    // This branch applies when the product matches triedToPurchaseProductId; the
                    // plan is null if no plan maps to the ID.
                    PLYEvent.InAppRestored(
                        plan = PLYProductsManager.getPlanFromStoreProductId(
                            productId
                        )?.vendorId
                    )
                } else {
                    PLYEvent.RestoreSucceeded(
                        plan = PLYProductsManager.getPlanFromStoreProductId(
                            productId
                        )?.vendorId
                    )
                }
            )
            result.add(
                PLYPurchaseReceipt(
                    productId = productId,
                    purchaseToken = purchase.purchaseToken
                )
            )
        }
    }
    state.value = State.RestorePurchases(result, isSilent)
}
