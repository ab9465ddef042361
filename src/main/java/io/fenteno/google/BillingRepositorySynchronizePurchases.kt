package io.fenteno.google

import com.android.billingclient.api.Purchase
import io.fenteno.ext.State
import io.fenteno.models.PLYPurchaseReceipt

internal fun BillingRepository.synchronizePurchases(
    list: List<Purchase>,
    auto: Boolean
) {
    // Pending and unspecified purchases are dropped, so only completed ones reach synchronization.
    val purchasedList = list.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }

    // Only the first product of each purchase is kept in the receipt
    val receipts = purchasedList.map {
        PLYPurchaseReceipt(
            it.products.first(),
            purchaseToken = it.purchaseToken,
        )
    }

    state.value = State.SynchronizePurchases(receipts, auto)
}
