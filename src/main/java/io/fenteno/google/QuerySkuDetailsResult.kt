/*
 * Queries SKU details for a list of IDs and a product type through the billing client's suspending
 * querySkuDetails. Any exception raised while building or running the query is logged and turned
 * into a null result.
 */
package io.fenteno.google

import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResult
import com.android.billingclient.api.querySkuDetails
import io.fenteno.ext.PLYLogger

suspend fun BillingRepository.querySkuDetailsResult(
    skuList: List<String>,
    productType: String
): SkuDetailsResult? {
    return try {
        val skuDetailsParams = SkuDetailsParams.newBuilder()
            .setSkusList(skuList)
            .setType(productType).build()

        return billingclient.querySkuDetails(skuDetailsParams)
    } catch (e: Exception) {
        PLYLogger.e("[GooglePlay] Unable to fetch sku details",e)
        null
    }
}
