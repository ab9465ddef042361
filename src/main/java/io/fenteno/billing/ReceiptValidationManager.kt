/*
 * Sends store purchase receipts to the backend, polls their validation status, and turns the
 * outcome into store states, events and handler callbacks. validate and synchronize each fill the
 * receipt and post it. When the response carries a receipt, they hand a Validator to checkReceipt,
 * which polls on a coroutine and passes each fetched receipt to verifyReceiptStatus on the main
 * thread. verifyReceiptStatus decides per status whether to keep polling or to finish, and
 * finishing cancels the polling coroutine. Synchronize runs report only through PLYStoreManager's
 * synchronize handlers, while purchase and restoration runs update store state and emit events.
 */
package io.fenteno.billing

import io.fenteno.common.PLYCoroutineScope
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.PLYReceiptStatus
import io.fenteno.ext.Fenteno
import io.fenteno.ext.State
import io.fenteno.managers.PLYContentIdManager
import io.fenteno.managers.PLYEventManager
import io.fenteno.managers.PLYManager
import io.fenteno.managers.PLYSessionManager
import io.fenteno.managers.PLYStoreManager
import io.fenteno.models.PLYApiErrorResponse
import io.fenteno.models.PLYError
import io.fenteno.models.PLYProduct
import io.fenteno.models.PLYPurchaseReceipt
import io.fenteno.models.PLYPurchaseResponse
import io.fenteno.models.PLYReceipt
import io.fenteno.models.PLYReceiptResponse
import io.fenteno.models.toSubscriptionData
import io.fenteno.storage.PLYActiveSubscriptionsStorage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.Response
import java.io.IOException
import java.util.concurrent.TimeUnit

class ReceiptValidationManager(
    internal val store: Store
):
    PLYCoroutineScope {

    override val job = Job()

    /**
     * Purchase tokens already consumed through store.consume. Both TRANSMITTING and COMPLETED call
     * consume, so this list keeps a receipt seen in both states from being consumed a second time.
     */
    private val consumedTokens = mutableListOf<String>()

    /**
     * Carries one receipt run through the polling: the server receipt whose id is polled, the
     * store receipt to consume, and flags. isLast gates the final success or failure state, so
     * only the last of several validations reports it. isSynchronize routes outcomes to the
     * synchronize handlers instead of state updates. isSilent is passed into RestorationFailed and
     * RestorationComplete.
     */
    class Validator(
        val responseReceipt: PLYReceipt,
        val purchaseReceipt: PLYPurchaseReceipt,
        val isRestoration: Boolean = false,
        val isLast: Boolean = true,
        val isSilent: Boolean = false,
        val isSynchronize: Boolean = false
    )

    internal suspend fun checkReceipt(
        validator: Validator
    ) {
        // Work runs in a coroutine launched in the manager's scope, so this returns without
        // waiting for the result.
        launch {

            PLYEventManager.newEvent(
                PLYEvent.ReceiptCreated(
                    store.currentPurchase?.plan?.vendorId,
                    store.currentPurchase?.offer?.vendorId
                )
            )

            var attempt = validator.responseReceipt
            // retry is the delay in seconds before each poll, and timeOut counts remaining polls
            // rather than seconds. With a frequency of 2 and a timeout of 5, at most five polls
            // run over about ten seconds. A timeout of 0 skips the loop and fails straight away.
            var retry = PLYManager.storage.configuration.receiptStatusPollingFrequency
            var timeOut = PLYManager.storage.configuration.receiptValidationTimeout
            // Poll the receipt status until it is resolved or the timeout runs out
            while (isActive && timeOut > 0) {
                delay(TimeUnit.SECONDS.toMillis(retry.toLong()))

                timeOut -= 1
                // attempt is never reassigned, so every poll asks for the same receipt id.
                val checkReceiptResponse = PLYManager.checkReceipt(attempt.id)

                withContext(Dispatchers.Main) {
                    // A successful poll lets verifyReceiptStatus decide. A failed poll is ignored
                    // until the last attempt, when it is reported as a network error. cancel()
                    // then ends this withContext, and its CancellationException also unwinds the
                    // loop.
                    if (checkReceiptResponse.isSuccessful && checkReceiptResponse.body()?.receipt != null) {
                        checkReceiptResponse.body()?.receipt?.let {
                            verifyReceiptStatus(it, checkReceiptResponse.body()?.purchases, validator)
                        }
                    } else if (timeOut == 0L) {
                        checkingReceiptError(checkReceiptResponse, validator)
                        cancel()
                    }

                }
            }

            // Reached when polls run out while the last one came back VERIFYING or TRANSMITTING,
            // or when the timeout is configured as 0; every other outcome cancels before getting
            // here. For example, five VERIFYING answers with a timeout of 5 leave timeOut at 0 and
            // land here.
            if (timeOut == 0L) {
                withContext(Dispatchers.Main) {
                    val ex = PLYError.ReceiptValidationTimeOut
                    PLYLogger.w("Receipt validation timeout")

                    // Synchronize runs report the timeout only to the handler and skip the event
                    // and state update.
                    if (validator.isSynchronize) {
                        PLYStoreManager.synchronizeErrorHandler?.invoke(ex)
                        return@withContext
                    }

                    PLYEventManager.newEvent(
                        PLYEvent.ReceiptFailed(
                            ex,
                            store.currentPurchase?.plan?.vendorId
                        )
                    )

                    val errorAction = if (validator.isRestoration) {
                        State.RestorationFailed(validator.isSilent)
                    } else {
                        State.PurchaseFailed
                    }
                    errorAction.error = ex
                    store.updateState(errorAction)
                }
                cancel()
            }
        }
    }

    /**
     * Reports a failed status poll by turning the HTTP code and the parsed error body into a
     * PLYError.Network; runCatching turns a failure while reading the body into a null message.
     * Synchronize runs only call the handler. Other runs emit a restore or purchase failure event
     * and move the store to the matching failed state.
     */
    internal suspend fun checkingReceiptError(
        checkReceiptResponse: Response<PLYReceiptResponse>?,
        validator: Validator
    ) {
        val bodyError = runCatching { checkReceiptResponse?.errorBody()?.string() }.getOrNull()
        val code = checkReceiptResponse?.code()
        val error = PLYApiErrorResponse.parseError(bodyError)?.format()
        val ex = PLYError.Network(code, error)
        PLYLogger.w("Check receipt error $ex")

        if (validator.isSynchronize) {
            PLYStoreManager.synchronizeErrorHandler?.invoke(ex)
            return
        }

        if (validator.isRestoration) {
            PLYEventManager.newEvent(
                PLYEvent.RestoreFailed(
                    ex, store.currentPurchase?.plan?.vendorId
                )
            )
        } else {
            PLYEventManager.newEvent(
                PLYEvent.InAppPurchaseFailed(
                    ex,
                    store.currentPurchase?.plan?.vendorId,
                    store.currentPurchase?.offer?.vendorId
                )
            )
        }

        val state = if (validator.isRestoration) {
            State.RestorationFailed(validator.isSilent)
        } else {
            State.PurchaseFailed
        }
        state.error = ex
        store.updateState(state)
    }

    /**
     * Consumes only when the receipt asks for it, its token is not yet in consumedTokens and the
     * running mode allows transaction validation. The token is recorded only after store.consume
     * reports success, so a failed consume can be tried again on a later poll.
     */
    internal suspend fun consume(
        purchaseReceipt: PLYPurchaseReceipt
    ): Boolean {
        val isAlreadyConsumed = consumedTokens.contains(purchaseReceipt.purchaseToken)
        return if (
            purchaseReceipt.shouldConsume && !isAlreadyConsumed) {

            if (Fenteno.runningMode.checkCanValidateTransaction()) {
                val consumeSuccess = (store.consume(purchaseReceipt))
                if (consumeSuccess) consumedTokens.add(purchaseReceipt.purchaseToken)
                false
            } else false
        } else false
    }

    /**
     * Reads the raw error body on the IO dispatcher. An IOException while reading yields null,
     * which callers then pass to parseError.
     */
    internal suspend fun getErrorMessage(response: Response<PLYReceiptResponse>?): String? {
        return try {
            withContext(Dispatchers.IO) {
                val errorMessage: String? = response?.errorBody()?.string()
                PLYLogger.d("Network Error $errorMessage")
                return@withContext errorMessage
            }
        } catch (e: IOException) {
            PLYLogger.d("Error parsing error", e)
            return null
        }
    }

    /**
     * Reports a failed initial verifyPurchase call, before any polling starts. It makes the same
     * event and state choice as checkingReceiptError but has no synchronize branch.
     */
    private suspend fun onReceiptCreationError(
        response: Response<PLYReceiptResponse>?,
        isRestoration: Boolean,
        isSilent: Boolean
    ) {
        PLYLogger.d("Network Error $response")
        val responseError = getErrorMessage(response)
        val code = response?.code()
        val error = PLYApiErrorResponse.parseError(responseError)?.format()
        val ex = PLYError.Network(code, error)
        PLYLogger.w("Send receipt error $ex")

        if (isRestoration) {
            PLYEventManager.newEvent(
                PLYEvent.RestoreFailed(
                    ex, store.currentPurchase?.plan?.vendorId
                )
            )
            State.RestorationFailed(isSilent).apply {
                this.error = ex
                store.updateState(
                    this
                )
            }
        } else {
            PLYEventManager.newEvent(
                PLYEvent.InAppPurchaseFailed(
                    ex,
                    store.currentPurchase?.plan?.vendorId,
                    store.currentPurchase?.offer?.vendorId
                )
            )
            State.PurchaseFailed.apply {
                this.error = ex
                store.updateState(this)
            }
        }
    }

    /**
     * Maps one polled receipt status to an outcome on the main thread. VERIFYING returns and
     * TRANSMITTING consumes, neither cancels, so polling continues. COMPLETED, PENDING, FAILED and
     * any other status report a result and call cancel(), which throws out through checkReceipt
     * and stops the poll.
     */
    internal suspend fun verifyReceiptStatus(
        receipt: PLYReceipt,
        purchases: PLYPurchaseResponse?,
        validator: Validator
    ) {
        withContext(Dispatchers.Main) {
            when (receipt.validationStatus) {
                PLYReceiptStatus.VERIFYING -> return@withContext
                PLYReceiptStatus.COMPLETED -> {
                    if (validator.isSynchronize) {
                        PLYStoreManager.synchronizeResultHandler?.invoke(store.currentPurchase?.plan)
                        cancel()
                        return@withContext
                    }

                    try {
                        // Consume runs first, so an exception from it skips all the success
                        // bookkeeping below. For the last validation it reports ConsumedError
                        // instead.
                        consume(validator.purchaseReceipt)
                        Fenteno.mutableDataPurchase.value = store.currentPurchase?.plan
                        PLYStoreManager.purchaseResultHandler?.invoke(store.currentPurchase?.plan)
                        PLYEvent.contentId = null
                        PLYManager.storage.hasPurchased = true

                        // The content id is rekeyed from the product to the purchase token, so it
                        // stays tied to this purchase once the product entry is removed.
                        validator.purchaseReceipt.contentId?.let { contentId ->
                            PLYContentIdManager.removeForProduct(validator.purchaseReceipt.productId)
                            PLYContentIdManager.saveForPurchaseToken(
                                validator.purchaseReceipt.purchaseToken,
                                contentId
                            )
                        }

                        PLYManager.storage.removePendingToken(validator.purchaseReceipt.purchaseToken)

                        // When the response lists no subscription and no non-consumable,
                        // Fenteno.userSubscriptions(true) is launched in the manager's scope
                        // rather than inside this withContext, so the cancel() below does not stop
                        // it. Otherwise the returned purchases are stored as the active
                        // subscriptions.
                        if (purchases == null || (purchases.subscriptions.isEmpty() && purchases.nonConsumables.isEmpty())) {
                            this@ReceiptValidationManager.launch { Fenteno.userSubscriptions(true) }
                        } else {
                            val activeSubscriptions = purchases.toSubscriptionData()
                            PLYActiveSubscriptionsStorage.set(activeSubscriptions)
                        }

                        val vendorId = store.currentPurchase?.plan?.vendorId
                        val offerVendorId = store.currentPurchase?.offer?.vendorId
                        PLYEventManager.newEvent(PLYEvent.ReceiptValidated(vendorId, offerVendorId))

                        // Marks the presentation and placement of the current session as the ones
                        // that converted.
                        PLYSessionManager.presentation?.internalId?.let {
                            PLYSessionManager.lastPresentationConverted = it
                        }
                        PLYSessionManager.presentation?.internalPlacementId?.let {
                            PLYSessionManager.lastPlacementConverted = it
                        }

                        // Only the last validation of a batch sets the final state, choosing
                        // RestorationComplete or PurchaseComplete by the restoration flag.
                        if (validator.isLast) {
                            val action =
                                if (validator.isRestoration) State.RestorationComplete(
                                    store.currentPurchase?.plan,
                                    validator.isSilent
                                ) else State.PurchaseComplete(store.currentPurchase?.plan)
                            store.updateState(action)
                        }
                    } catch (e: Throwable) {
                        if (validator.isLast) store.updateState(
                            State.ConsumedError(
                                validator.purchaseReceipt.purchaseToken,
                                e.message
                            )
                        )
                    }
                    cancel()
                    return@withContext
                }
                PLYReceiptStatus.PENDING -> {
                    if (validator.isSynchronize) {
                        PLYStoreManager.synchronizeErrorHandler?.invoke(null)
                        cancel()
                        return@withContext
                    }

                    // A pending purchase still keeps its content id under the purchase token
                    // before failing with PurchasePending.
                    if (validator.isLast) {
                        validator.purchaseReceipt.contentId?.let { contentId ->
                            PLYContentIdManager.removeForProduct(validator.purchaseReceipt.productId)
                            PLYContentIdManager.saveForPurchaseToken(validator.purchaseReceipt.purchaseToken, contentId)
                        }
                        PLYError.PurchasePending.let { ex ->
                            val vendorId = store.currentPurchase?.plan?.vendorId
                            PLYEventManager.newEvent(PLYEvent.ReceiptFailed(ex, vendorId))
                            PLYLogger.w("Receipt verification failed ${ex.message}")
                            val state = State.PurchaseFailed

                            state.error = ex
                            store.updateState(state)
                        }
                    }
                    cancel()
                }
                // Consumes while the receipt is still being transmitted and keeps polling. A
                // consume error is reported as ConsumedError whatever isLast is.
                PLYReceiptStatus.TRANSMITTING -> {
                    try {
                        consume(validator.purchaseReceipt)
                    } catch (e: Throwable) {
                        store.updateState(
                            State.ConsumedError(
                                validator.purchaseReceipt.purchaseToken,
                                e.message
                            )
                        )
                    }
                }
                PLYReceiptStatus.FAILED -> {
                    if (validator.isSynchronize) {
                        PLYStoreManager.synchronizeErrorHandler?.invoke(null)
                        cancel()
                        return@withContext
                    }

                    if (validator.isLast) {
                        // The server's errorMessage, when present, replaces the default message of
                        // ValidationFailed.
                        PLYError.ValidationFailed().let { ex ->
                            ex.message = receipt.errorMessage ?: ex.message
                            val vendorId = store.currentPurchase?.plan?.vendorId
                            PLYEventManager.newEvent(PLYEvent.ReceiptFailed(ex, vendorId))
                            PLYLogger.w("Receipt verification failed ${ex.message}")

                            State.PurchaseFailed.apply {
                                this.error = ex
                                store.updateState(this)
                            }
                        }
                    }

                    cancel()
                    return@withContext
                }
                else -> {
                    if (validator.isSynchronize) {
                        PLYStoreManager.synchronizeErrorHandler?.invoke(null)
                        cancel()
                        return@withContext
                    }

                    // Any other status is treated as a missing receipt. The failure event is
                    // emitted for every validation, but only the last one sets PurchaseFailed.
                    PLYError.AbsentReceipt.let { ex ->
                        val vendorId = store.currentPurchase?.plan?.vendorId
                        val offerVendorId = store.currentPurchase?.offer?.vendorId
                        PLYEventManager.newEvent(PLYEvent.InAppPurchaseFailed(ex, vendorId, offerVendorId))
                        PLYLogger.w("No receipt found")

                        if (validator.isLast) {
                            val state = State.PurchaseFailed
                            state.error = ex
                            store.updateState(state)
                        }
                    }

                    cancel()
                }
            }
        }
    }

    /**
     * Re-sends an existing purchase through syncPurchase and, when the response holds a receipt,
     * polls it as a silent synchronize run whose outcome goes only to the synchronize handlers.
     * The Validator gets the receipt as passed in, while syncPurchase receives the filled one.
     */
    fun synchronize(
        receipt: PLYPurchaseReceipt,
        product: PLYProduct,
        auto: Boolean
    ) = launch {
        PLYStoreManager.fillPurchaseReceipt(product, receipt).apply {
            val responseReceipt = PLYStoreManager.syncPurchase(this, auto)

            if (responseReceipt.isSuccessful && responseReceipt.body()?.receipt != null) {
                responseReceipt.body()?.receipt?.let {
                    checkReceipt(
                        Validator(
                            responseReceipt = it,
                            purchaseReceipt = receipt,
                            isSilent = true,
                            isSynchronize = true
                        )
                    )
                }
            } else {
                // A failed syncPurchase goes straight to the handler as a network error, with no
                // event or state change.
                PLYStoreManager.synchronizeErrorHandler?.invoke(
                    PLYError.Network(
                        responseReceipt?.code(),
                        PLYApiErrorResponse.parseError(getErrorMessage(responseReceipt))?.format()
                    )
                )
            }
        }
    }

    /**
     * Handles purchases and restorations on the IO dispatcher. It fills the receipt from the
     * current purchase's product, posts it with verifyPurchase, then starts polling on a returned
     * receipt or reports a creation error. isLastValidation lets callers validate several receipts
     * while only the final one sets the outcome state.
     */
    fun validate(
        purchaseReceipt: PLYPurchaseReceipt,
        isRestoration: Boolean,
        isSilent: Boolean = false,
        isLastValidation: Boolean = true
    ) = launch(Dispatchers.IO) {

        val purchaseReceiptFilled =
            PLYStoreManager.fillPurchaseReceipt(store.currentPurchase?.product, purchaseReceipt)

        // Restorations emit no InAppPurchased event.
        if (!isRestoration) {
            val vendorId = store.currentPurchase?.plan?.vendorId
            val offerVendorId = store.currentPurchase?.offer?.vendorId
            PLYEventManager.newEvent(
                PLYEvent.InAppPurchased(
                    vendorId, offerVendorId
                )
            )
        }


        val receiptResponse = PLYStoreManager.verifyPurchase(purchaseReceiptFilled, isRestoration)

        if (receiptResponse.isSuccessful && receiptResponse.body()?.receipt != null) {
            receiptResponse.body()?.receipt?.let {
                checkReceipt(
                    Validator(
                        it,
                        purchaseReceiptFilled,
                        isRestoration,
                        isLastValidation,
                        isSilent
                    )
                )
            }
        } else {
            onReceiptCreationError(receiptResponse, isRestoration, isSilent)
        }
    }
}
