/*
 * Requests the presentation for a placement from the paywall API. A Retrofit interface is created
 * from PaywallService's Retrofit instance, with the app's hashed API key and the placement id in
 * the path. Custom and built-in attributes are sent as a JSON body of primitives, and the
 * typed-paywall flag is sent as a header.
 */
package io.fenteno.network

import android.os.Build
import io.fenteno.common.sha1
import io.fenteno.ext.Fenteno
import io.fenteno.models.PLYPresentationResponse
import io.fenteno.views.toISO8601
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import java.time.Instant
import java.util.Date

internal class PLYPaywallRepository(
    private val paywallService: PaywallService
) {

    internal interface ApiService {
        /**
         * The sha1 path segment is the SHA-1 of the API key, not the key itself.
         */
        @POST("app/{sha1}/presentations/for_placement/{placementId}")
        suspend fun getPresentationForPlacement(
            @Path("sha1") sha1: String,
            @Path("placementId") placementId: String,
            @Body body: PaywallCustomAttributes,
            @Header("X-IS-NO-FALLBACK-SUPPORTED") isTypedPaywallSupported: Boolean = false,
        ): Response<PLYPresentationResponse>
    }

    @Serializable
    class PaywallCustomAttributes(
        @SerialName("custom_attributes") val customAttributes: Map<String, JsonElement?>,
        @SerialName("builtin_attributes") val builtInAttributes: Map<String, JsonElement?>
    )

    /**
     * mapValues keeps every key and converts only supported values. Date and Instant become ISO
     * 8601 strings. Any other type, including Long, Double or null, becomes a null entry. For
     * example, {"age": 30L} is sent with "age" as null, because 30L is not an Int.
     */
    internal fun getAttributesBody(
        attributes: Map<String, Any?>,
        builtInAttributes: Map<String, Any?>
    ): PaywallCustomAttributes {

        return PaywallCustomAttributes(
            customAttributes = attributes.mapValues { entry ->
                val value = entry.value
                when {
                    value is Date -> JsonPrimitive(value.toISO8601())
                    value is String -> JsonPrimitive(value)
                    value is Boolean -> JsonPrimitive(value)
                    value is Int -> JsonPrimitive(value)
                    value is Float -> JsonPrimitive(value)
                    // The SDK check comes first, so the Instant type test only runs on API 26 and
                    // above.
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && value is Instant -> JsonPrimitive(
                        value.toString()
                    )
                    // skip other values
                    else -> null
                }
            },
            builtInAttributes = builtInAttributes.mapValues { entry ->
                val value = entry.value
                when {
                    value is Date -> JsonPrimitive(value.toISO8601())
                    value is String -> JsonPrimitive(value)
                    value is Boolean -> JsonPrimitive(value)
                    value is Int -> JsonPrimitive(value)
                    value is Float -> JsonPrimitive(value)
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && value is Instant -> JsonPrimitive(
                        value.toString()
                    )
                    // skip other values
                    else -> null
                }
            }
        )
    }

    /**
     * A new ApiService is created from the Retrofit instance on each call. When no API key is set,
     * the sha1 path segment falls back to an empty string. Retrofit writes the Boolean header as
     * "true" or "false".
     */
    suspend fun getPresentationForPlacement(
        placementId: String,
        attributes: Map<String, Any?>,
        builtInAttributes: Map<String, Any?>,
        isTypedPaywallSupported: Boolean
    ) = paywallService.retrofit.create(ApiService::class.java).getPresentationForPlacement(
        sha1 = Fenteno.apiKey?.let { it.sha1() } ?: "",
        placementId = placementId,
        body = getAttributesBody(attributes, builtInAttributes),
        isTypedPaywallSupported = isTypedPaywallSupported
    )
}
