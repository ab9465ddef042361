/*
 * Models alert outcomes for purchases, restorations, plan changes and an unlogged Huawei account
 * as sealed cases, each mapped to string resource ids for title, body and button. Cases carrying a
 * PLYError or renewal date build their body text through contentMessage instead of a fixed
 * resource.
 */
package io.fenteno.ext

import io.fenteno.R
import io.fenteno.common.ExcludeGenerated
import io.fenteno.common.plyString
import io.fenteno.managers.PLYManager
import io.fenteno.models.PLYError

@ExcludeGenerated
sealed class PLYAlertMessage protected constructor() {
    @ExcludeGenerated
    object InAppSuccessUnauthentified : PLYAlertMessage()
    @ExcludeGenerated
    object InAppSuccess : PLYAlertMessage()
    @ExcludeGenerated
    object HuaweiAccountNotLogged : PLYAlertMessage()
    @ExcludeGenerated
    class InAppError(val error: PLYError?) : PLYAlertMessage()
    @ExcludeGenerated
    object InAppDeferred : PLYAlertMessage()
    @ExcludeGenerated
    object InAppRestorationSuccess : PLYAlertMessage()
    @ExcludeGenerated
    class InAppRestorationError(val error: PLYError?) : PLYAlertMessage()
    @ExcludeGenerated
    class InAppOptionChangedSuccess(val renewalDate: String?) : PLYAlertMessage()

    /**
     * This when has no else branch, so adding a subclass without a branch here stops compilation.
     */
    val titleKey: Int get() = when (this) {
        is InAppError -> R.string.ply_modal_alert_in_app_error_title
        is InAppSuccessUnauthentified, is InAppSuccess -> R.string.ply_modal_alert_in_app_success_title
        is InAppRestorationSuccess -> R.string.ply_modal_alert_in_app_successfull_restore_message_title
        is InAppRestorationError -> R.string.ply_modal_alert_in_app_restoration_error_title
        is HuaweiAccountNotLogged -> R.string.ply_modal_huawei_not_logged_title
        is InAppDeferred -> R.string.ply_modal_alert_in_app_deferred_title
        is InAppOptionChangedSuccess -> R.string.ply_modal_downgrade_title
    }
    /**
     * The two error cases return the error's message, which is null when no error was wrapped;
     * every other case except option change returns null.
     */
    val contentMessage: String? get() = when (this) {
        is InAppError -> error?.message
        is InAppRestorationError -> error?.message
        is InAppOptionChangedSuccess -> {
            // The description and the renewal date are joined by one space, and a null date leaves
            // a trailing space.
            PLYManager.safeContext?.run {
                plyString(R.string.ply_modal_downgrade_description)
            } + " " + (renewalDate ?: "")
        }
        else -> null
    }
    /**
     * Returns 0 for both error cases and option change, which have no fixed body resource; their
     * text comes from contentMessage.
     */
    val contentKey: Int get() = when (this) {
        is HuaweiAccountNotLogged -> R.string.ply_modal_huawei_not_logged_description
        is InAppSuccessUnauthentified, is InAppSuccess -> R.string.ply_modal_alert_in_app_success_content
        is InAppRestorationSuccess -> R.string.ply_modal_alert_in_app_restore_status_success_content
        is InAppDeferred -> R.string.ply_modal_alert_in_app_deferred_content
        else -> 0
    }
    /**
     * Both error cases share one button string, and restoration success reuses the purchase
     * success button.
     */
    val buttonKey: Int get() = when (this) {
        is InAppError -> R.string.ply_modal_alert_in_app_error_button
        is InAppSuccessUnauthentified, is InAppSuccess -> R.string.ply_modal_alert_in_app_success_button
        is InAppRestorationError -> R.string.ply_modal_alert_in_app_error_button
        is InAppRestorationSuccess -> R.string.ply_modal_alert_in_app_success_button
        is HuaweiAccountNotLogged -> R.string.ply_modal_huawei_not_logged_button
        is InAppOptionChangedSuccess -> R.string.ply_modal_downgrade_button
        is InAppDeferred -> R.string.ply_modal_alert_in_app_deferred_button
    }
}
