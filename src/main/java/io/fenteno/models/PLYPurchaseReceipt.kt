package io.fenteno.models

import io.fenteno.ext.PLYPurchaseState
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

// Data class für Receipt
@Serializable
data class PLYPurchaseReceipt(
    @SerialName("product_id")      val productId: String,
    @SerialName("base_plan_id")    val basePlanId: String? = null,
    @SerialName("store_offer_id")  val storeOfferId: String? = null,
    @SerialName("purchase_token")  val purchaseToken: String,
    @SerialName("purchase_state")  val purchaseState: PLYPurchaseState = PLYPurchaseState.PURCHASED,
    @SerialName("allow_transfer")  val allowTransfer: Boolean = false,
    @SerialName("pricing_info")    val pricingInfo: PricingInfo? = null,
    @SerialName("subscription_id") val subscriptionId: String? = null,
    @SerialName("is_sandbox")      val isSandbox: Boolean = false,
    @SerialName("content_id")      val contentId: String? = null,
    @SerialName("presentation_id") val presentationId: String? = null,
    @SerialName("placement_id")    val placementId: String? = null,
    @SerialName("audience_id")     val audienceId: String? = null,
    @SerialName("amazon_user_id")      val amazonUserId: String? = null,
    @SerialName("amazon_user_country") val amazonUserCountry: String? = null,
    @SerialName("products_catalog") val productsCatalog: List<ProductCatalog>? = null,
    @SerialName("ab_test_id")      val abTestId: String? = null,
    @SerialName("ab_test_variant_id") val abTestVariantId: String? = null,

    // Not serialized; always false after deserialization
    @Transient val shouldConsume: Boolean = false,

    // Not serialized; set when the receipt has been filled for validation
    @Transient val isValid: Boolean = false
)
