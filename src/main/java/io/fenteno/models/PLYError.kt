/*
 * Defines the closed set of SDK errors as exceptions, each carrying a user-facing message that is
 * mostly looked up from localized string resources through PLYManager.safeContext. The singleton
 * objects resolve their text once, on first access, so the text depends on whether a context
 * existed at that moment; the classes resolve it on each construction. When the context is null
 * the lookup yields null and message stays null. toMap turns any error into a key-value map
 * through the shared JSON encoder, and toString prints the subtype name with its message.
 */
package io.fenteno.models

import io.fenteno.R
import io.fenteno.common.ExcludeGenerated
import io.fenteno.common.plyString
import io.fenteno.managers.PLYManager
import io.fenteno.managers.PLYStoreManager
import io.fenteno.network.PLYJsonProvider
import io.fenteno.views.toMap
import kotlinx.serialization.encodeToString
import org.json.JSONObject

@ExcludeGenerated
sealed class PLYError : Exception() {

    /**
     * Redeclared as an open var so every subtype can supply its own initializer and callers can
     * replace the text later; for the singleton objects such a change is seen by every later user
     * of that object.
     */
    override open var message: String? = null

    @ExcludeGenerated
    object Configuration : PLYError() {
        override var message: String? =
            PLYManager.safeContext?.plyString(R.string.ply_configuration_error)
    }

    @ExcludeGenerated
    object NoProductsToRestore : PLYError() {
        override var message: String? =
            PLYManager.safeContext?.plyString(R.string.ply_in_app_restore_status_nothing)
    }

    @ExcludeGenerated
    class RestorationFailedWithError(error: Throwable) : PLYError() {
        override var message: String? =
            PLYManager.safeContext?.plyString(R.string.ply_in_app_restore_status_errors)
    }

    @ExcludeGenerated
    object AbsentReceipt : PLYError() {
        override var message: String? =
            PLYManager.safeContext?.plyString(R.string.ply_in_app_absent_receipt)
    }

    @ExcludeGenerated
    object ProductNotFound : PLYError() {
        override var message: String? =
            PLYManager.safeContext?.plyString(R.string.ply_in_app_no_product_found_error)
    }

    @ExcludeGenerated
    object RestorationAlreadyRunning : PLYError() {
        override var message: String? =
            PLYManager.safeContext?.plyString(R.string.ply_in_app_already_being_restored_error)
    }

    @ExcludeGenerated
    object PurchaseAlreadyRunning : PLYError() {
        override var message: String? =
            PLYManager.safeContext?.plyString(R.string.ply_in_app_already_being_purchased_error)
    }

    @ExcludeGenerated
    object StoreProductNotAvailable : PLYError() {
        override var message: String? =
            PLYManager.safeContext?.plyString(R.string.ply_in_app_product_not_available_error)
    }

    @ExcludeGenerated
    object PaymentNotAllowed : PLYError() {
        override var message: String? =
            PLYManager.safeContext?.plyString(R.string.ply_in_app_payment_not_allowed_error)
    }

    @ExcludeGenerated
    object PaymentCancelled : PLYError() {
        override var message: String? =
            PLYManager.safeContext?.plyString(R.string.ply_in_app_payment_cancelled_error)
    }

    @ExcludeGenerated
    object PurchasePending : PLYError() {
        override var message: String? =
            PLYManager.safeContext?.plyString(R.string.ply_in_app_error_pending)
    }

    @ExcludeGenerated
    object AlreadyPremium : PLYError() {
        override var message: String? =
            PLYManager.safeContext?.plyString(R.string.ply_in_app_already_subscribed_error)
    }

    @ExcludeGenerated
    object PaymentInvalid : PLYError() {
        /**
         * Fixed English text, not read from resources, so it is set even without a context but is
         * never localized.
         */
        override var message: String? =
            "Payment was declined"
    }

    @ExcludeGenerated
    object CloudServicePermissionDenied : PLYError() {
        override var message: String? =
            PLYManager.safeContext?.plyString(R.string.ply_in_app_cloud_permission_error)
    }

    @ExcludeGenerated
    object ReceiptValidationTimeOut : PLYError() {
        override var message: String? =
            PLYManager.safeContext?.plyString(R.string.ply_in_app_validation_timed_out)
    }

    @ExcludeGenerated
    object Parsing : PLYError() {
        override var message: String? =
            PLYManager.safeContext?.plyString(R.string.ply_in_app_parsing_error)
    }

    @ExcludeGenerated
    class Application(errorMessage: String?) : PLYError() {
        override var message: String? = errorMessage
    }

    @ExcludeGenerated
    object ClientInvalid : PLYError() {
        override var message: String? =
            PLYManager.safeContext?.plyString(R.string.ply_in_app_client_invalid_error)
    }

    @ExcludeGenerated
    object CloudServiceRevoked : PLYError() {
        override var message: String? =
                PLYManager.safeContext?.plyString(R.string.ply_in_app_cloud_service_revoked_error)
    }

    @ExcludeGenerated
    class RestorationPartial(message: String?, error: Throwable?) : PLYError() {
        override var message: String? =
            PLYManager.safeContext?.plyString(R.string.ply_in_app_partial_restore_partial_with_errors)
    }

    @ExcludeGenerated
    object CloudServiceNetworkConnectionFailed : PLYError() {
        /**
         * Built when the object is first used, so it names the store type current at that moment;
         * a null store type is rendered by the template as the text null.
         */
        override var message: String? =
            "${PLYStoreManager.getStoreType()?.displayName} is not available or setup on this device"
    }

    @ExcludeGenerated
    object HuaweiAccountNotLogged : PLYError() {
        override var message: String? =
            PLYManager.safeContext?.plyString(R.string.ply_modal_huawei_not_logged_description)
    }

    @ExcludeGenerated
    class ValidationFailed(code: Int = -1) : PLYError() {
        /**
         * Appends the code to the localized text, so ValidationFailed(403) gives the resource text
         * followed by "Code : 403", and the default gives "Code : -1"; without a context the
         * leading part renders as null.
         */
        override var message: String? =
            "${PLYManager.safeContext?.plyString(R.string.ply_in_app_validation_failed)} Code : $code"
    }

    @ExcludeGenerated
    class InvalidStoreVersion(message: String) : PLYError() {
        override var message: String? = message
    }

    /**
     * As a data class, equality and hashCode compare statusCode, message and throwable, so two
     * Network errors with the same fields are equal; the default message is looked up when each
     * instance is built.
     */
    @ExcludeGenerated
    data class Network(
        val statusCode: Int? = null,
        override var message: String? = PLYManager.safeContext?.plyString(R.string.ply_in_app_network_error),
        val throwable: Throwable? = null
    ) : PLYError()

    @ExcludeGenerated
    class Unknown(exception: Exception? = null) : PLYError() {
        /**
         * Prefers the wrapped exception's own text and falls back to the localized unknown-error
         * text when there is no exception or it has no message.
         */
        override var message: String? =
            if (exception != null && exception.message != null) {
                exception.message
            } else {
                PLYManager.safeContext?.plyString(R.string.ply_in_app_unknown_error)
            }
    }

    /**
     * Encodes the error as the sealed PLYError type with the shared Json instance, parses that
     * string into a JSONObject and converts it with the views toMap extension; any throwable along
     * the way yields null instead of propagating.
     */
    fun toMap(): Map<String, Any?>? {
        return try {
            JSONObject(PLYJsonProvider.json.encodeToString<PLYError>(this)).toMap()
        } catch (e: Throwable) {
            null
        }
    }

    /**
     * For PaymentCancelled this produces the lines "PaymentCancelled{", "message : " followed by
     * the text, and "}"; the message part reads null when no context was available.
     */
    override fun toString(): String {
        return "${this::class.java.simpleName}{\n" +
                "message : $message\n" +
                "}"
    }

    companion object {
        const val TOO_MANY_CALLS_CODE = 521
    }
}
