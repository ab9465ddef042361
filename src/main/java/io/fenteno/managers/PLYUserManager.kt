/*
 * Manages who the current user is and what the server is told about them. getUserData builds a
 * registration payload from stored ids, device details and integration attributes. resetUser swaps
 * the stored vendor user id and emits a login or logout event. When a previously anonymous user
 * who has purchased logs in, startUserTransfer asks the server to move the purchases, then polls
 * until the move is confirmed or the attempts run out. Shared state lives in PLYManager.storage,
 * and the transfer coroutine is tracked in jobMigration so close() can cancel it.
 */
package io.fenteno.managers

import android.os.Build
import android.provider.Settings
import io.fenteno.common.PLYCoroutineScope
import io.fenteno.common.deviceType
import io.fenteno.ext.Attribute
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.Fenteno
import io.fenteno.models.PLYUserDataRegistration
import io.fenteno.models.UserData
import io.fenteno.models.UserDevice
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal object PLYUserManager : PLYCoroutineScope {
    /**
     * A supervisor job keeps one failed child coroutine from cancelling the others started on this
     * scope.
     */
    override val job: CompletableJob = SupervisorJob()
    internal var jobMigration: Job? = null

    private fun properUserIdValue(userId: String?) : String? {
        // A null, blank or placeholder id such as "undefined" becomes null, so every such value is
        // stored and compared as "no user".
        return if (userId !in listOf<String?>("null", "none", "(null)", "\\x00", "", "undefined") && userId?.isNotBlank() == true) userId else null
    }

    fun close() {
        // Only the running transfer is cancelled; the scope's job stays active, so a later
        // transfer can still be launched.
        jobMigration?.cancel()
    }

    internal fun getUserData(): PLYUserDataRegistration {
        val vendorUserId = PLYManager.storage.vendorUserId
        val anonymousId = Fenteno.anonymousUserId
        val deviceId = PLYManager.storage.getDeviceId()

        // For example, Android 14 on API level 34 gives "14 (34)".
        val osVersion = Build.VERSION.RELEASE + " (${Build.VERSION.SDK_INT})"
        val language = Locale.getDefault().language

        var userDevice: UserDevice?
        var userName: String? = null
        // The user-set device name is read from global settings from API 25 onward; older versions
        // fall back to the model.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            userName = Settings.Global.getString(PLYManager.context.contentResolver, Settings.Global.DEVICE_NAME)
        } else {
            userName = Build.MODEL
        }


        var model: String = Build.MODEL + " (" + Build.DEVICE + ")"
        var brand: String = Build.MANUFACTURER
        var deviceType: String  = PLYManager.context.deviceType

        userDevice = UserDevice(
            id = deviceId,
            model = model,
            osVersion = osVersion,
            language = language,
            brand = brand,
            userName = userName,
            deviceType = deviceType
        )

        val mappedAttributes = PLYIntegrationManager.getAttributes().mapKeys {
            // Keys are lowercased with the root locale.
            it.key.name.lowercase(Locale.ROOT) }
        val userData = UserData(
                vendorUserId = vendorUserId,
                anonymousUserId = anonymousId,
                device = userDevice,
                attributes = mappedAttributes
            )
        return PLYUserDataRegistration(userData)
    }

    fun resetUser(userId: String?, callback: ((Boolean) -> Unit)?) {

        // The comparison uses the cleaned id, so switching between two placeholder values counts
        // as no change and reports false.
        if (PLYManager.isInitialized.not() || properUserIdValue(userId) == PLYManager.storage.vendorUserId) {
            callback?.invoke(false)
            return
        }

        val previousUser = PLYManager.storage.vendorUserId
        PLYManager.storage.vendorUserId = properUserIdValue(userId)

        if(properUserIdValue(userId) != null) {
            PLYEventManager.newEvent(PLYEvent.UserLoggedIn(userId!!))
        }
        else {
            PLYEventManager.newEvent(PLYEvent.UserLoggedOut(previousUser))
        }

        // The cached subscription state belongs to the previous user, so it is dropped.
        PLYManager.storage.lastCallSubscription = null

        // A transfer is only attempted when going from no stored user to a user who made purchases
        // while anonymous; every other path reports false at once.
        if (previousUser == null && (userId?.isNotEmpty() == true) && PLYManager.storage.hasPurchased){
            startUserTransfer(callback)
        } else {
            callback?.invoke(false)
        }
        // This is reset even while a transfer is starting, since startUserTransfer does not read
        // it.
        PLYManager.storage.hasPurchased = false
    }

    internal fun startUserTransfer(callback: ((Boolean) -> Unit)?) {
        PLYLogger.i("User changed from from anonymous to registered (id: ${PLYManager.storage.vendorUserId}). Transferring its transactions.")
        val pollingFrequency = PLYManager.storage.configuration.receiptStatusPollingFrequency
        // This is a number of polls, not a duration: with 30 and a frequency of 2 seconds, the
        // server is asked up to 30 times, about 60 seconds in all.
        var validationCount = PLYManager.storage.configuration.receiptValidationTimeout.toLong()

        jobMigration = launch(Dispatchers.Default) {
            val response = PLYManager.apiService.transfers()

            if (response.isSuccessful) {
                // The wait comes before each check, so the first status query happens one polling
                // interval after the transfer request.
                while (isActive && validationCount > 0) {
                    delay(TimeUnit.SECONDS.toMillis(pollingFrequency.toLong()))
                    PLYLogger.i("Transfer status refreshed.")

                    val statusResponse = PLYManager.network { PLYManager.apiService.isUserTransferred() }

                    if (statusResponse.isSuccessful && statusResponse.body()?.transferred == true) {
                        PLYLogger.i("Transfer successful.")
                        // notify the app that the migration was successful
                        withContext(Dispatchers.Main) {
                            PLYEventManager.newEvent(PLYEvent.SubscriptionsTransferred())
                            callback?.invoke(true)
                        }
                        // Zeroing here, the decrement below (which leaves -1) and the cancelled
                        // coroutine together stop the loop and skip the timeout branch, so the
                        // callback fires only once.
                        validationCount = 0
                        cancel()
                        jobMigration = null
                    } else {
                        PLYLogger.e("Couldn't find the transfer status in server response ${statusResponse.errorBody()?.string()}")
                    }
                    validationCount--

                }

                // This is reached with a zero count only when every poll ran without confirming
                // the transfer.
                if (isActive && validationCount == 0L) {
                    PLYLogger.e("Transfer validation timed out. If this occurs too frequently, contact Examplesoft (help@examplesoft.example).")
                    withContext(Dispatchers.Main) {
                        callback?.invoke(false)
                    }
                    cancel()
                    jobMigration = null
                }
            } else {
                // The transfer request itself failed, so no polling takes place.
                PLYLogger.e("Couldn't start user purchases transfer ${response.errorBody()?.string() ?: ""}")
                withContext(Dispatchers.Main) {
                    callback?.invoke(false)
                }
            }
        }

    }
}
