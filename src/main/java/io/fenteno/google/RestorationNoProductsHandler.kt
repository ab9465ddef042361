/*
 * Publishes a RestorationNoProducts state that keeps the silent flag.
 */
package io.fenteno.google

import io.fenteno.ext.State

fun BillingRepository.handleRestorationNoProducts(isSilent: Boolean) {
    state.value = State.RestorationNoProducts(isSilent)
}
