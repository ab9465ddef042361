/*
 * Models the states that purchase, restore and sync flows report, as a sealed hierarchy so a when
 * over State can cover every case. Cases without data are singleton objects and cases with data
 * are classes; each inherits the mutable error field and the name-only toString.
 */
package io.fenteno.ext

import io.fenteno.common.ExcludeGenerated
import io.fenteno.models.PLYError
import io.fenteno.models.PLYPlan
import io.fenteno.models.PLYPurchaseReceipt

@ExcludeGenerated
sealed class State {

    @ExcludeGenerated
    object Empty : State() {}

    @ExcludeGenerated
    object Setup : State() {}

    @ExcludeGenerated
    object Disconnected : State() {}

    @ExcludeGenerated
    class Error(
        val errorCode: Int,
        val message: String? = null
    ) : State() {}

    @ExcludeGenerated
    class RestorePurchases(
        val list: List<PLYPurchaseReceipt>,
        val isSilent: Boolean
    ) : State() {}

    object RestoreStarted : State()

    @ExcludeGenerated
    class SynchronizePurchases(
        val list: List<PLYPurchaseReceipt>,
        val auto: Boolean = false
    ) : State() {}

    /**
     * The receipt is a var, so a holder of this state can swap it after creation.
     */
    @ExcludeGenerated
    class ValidatePurchase(
        var receipt: PLYPurchaseReceipt,
        val isRestoration: Boolean = false
    ) : State() {}

    @ExcludeGenerated
    class PurchaseComplete(
        val plan: PLYPlan? = null
    ) : State() {}

    @ExcludeGenerated
    class PurchaseDeferred : State() {
        /**
         * Both ids start null and are set after construction, since the constructor takes no
         * arguments.
         */
        var planVendorId: String? = null
        var offerVendorId: String? = null
    }

    @ExcludeGenerated
    object PurchaseFailed : State() {}

    @ExcludeGenerated
    object ItemNotOwned : State()

    @ExcludeGenerated
    object AlreadyPurchased : State()

    @ExcludeGenerated
    object NotAvailable : State()

    @ExcludeGenerated
    class ConsumedError(
        val purchaseToken: String?,
        val message: String?
    ) : State() {}

    @ExcludeGenerated
    class RestorationComplete(
        val plan: PLYPlan? = null,
        val isSilent: Boolean
    ) : State() {}

    @ExcludeGenerated
    class RestorationFailed(
        val isSilent: Boolean
    ) : State() {}

    @ExcludeGenerated
    class RestorationNoProducts(
        val isSilent: Boolean
    ) : State() {}

    /**
     * Object cases such as Empty or PurchaseFailed are single shared instances, so an error set on
     * one stays visible to every later use of that object.
     */
    var error: PLYError? = null

    override fun toString(): String {
        // Only the class name is returned and the fields are dropped: Error(3, "x") prints as
        // Error.
        return this.javaClass.simpleName
    }
}
