/*
 * Each invoke builds a new BillingRepository on PLYManager's context.
 */
package io.fenteno.google

import io.fenteno.managers.PLYManager

object GoogleStoreBillingRepositoryFactory : Function0<BillingRepository> {
    override fun invoke(): BillingRepository {
        return BillingRepository(PLYManager.context)
    }
}
