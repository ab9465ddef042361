// Replacement for the subscription SDK's API, paywall and tracking servers (they can't be had): a
// small HTTP server on loopback that answers the endpoints io.fenteno calls, from a data file of
// configuration, products, presentations and placements, and from what it was sent (receipts,
// purchases per user, transfers, events). Point the SDK at it with
// Fenteno.environment = PLYAPIEnvironment.Custom(server.apiUrl, server.trackingUrl, server.paywallUrl).
package replacement.fenteno

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

class FentenoApiServer(dataFile: File) : AutoCloseable {

    /** One request as received: method, path and headers (lower-case names). */
    class Request(val method: String, val path: String, val headers: Map<String, String>, val body: String)

    private val data: JsonObject = Json.parseToJsonElement(dataFile.readText()).jsonObject
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** Every request received, in order. */
    val requests: MutableList<Request> = CopyOnWriteArrayList()
    /** Every event posted to the tracking endpoint. */
    val events: MutableList<JsonObject> = CopyOnWriteArrayList()

    private class Purchase(val token: String, val plan: JsonObject, val record: JsonObject)

    private val purchasesByUser = mutableMapOf<String, MutableList<Purchase>>()
    private val receipts = mutableMapOf<String, JsonObject>()
    private val receiptUsers = mutableMapOf<String, String>()
    private val transferred = mutableSetOf<String>()

    val apiUrl: String get() = "http://127.0.0.1:${server.address.port}/"
    val trackingUrl: String get() = "http://127.0.0.1:${server.address.port}/v1/"
    val paywallUrl: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } catch (e: Throwable) {
                respond(exchange, 500, buildJsonObject { put("error", e.toString()) })
            }
        }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val method = exchange.requestMethod
        val path = exchange.requestURI.path
        val headers = exchange.requestHeaders.entries.associate { it.key.lowercase() to it.value.joinToString(",") }
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        requests.add(Request(method, path, headers, body))
        val segments = path.trim('/').split('/')
        val user = userOf(headers)

        synchronized(this) {
            when {
                // Every /app/{sha1}/ route checks the SHA-1 of the API key.
                segments.firstOrNull() == "app" && segments.getOrNull(1) != sha1(data.string("api_key")) ->
                    respond(exchange, 403, buildJsonObject { put("message", "Unknown API key") })
                method == "GET" && segments.size == 3 && segments[2] == "configuration" ->
                    respond(exchange, 200, buildJsonObject {
                        put("config", data["config"] ?: JsonObject(emptyMap()))
                        put("products", data["products"] ?: JsonArray(emptyList()))
                    })
                method == "GET" && segments.size >= 4 && segments[2] == "presentations" ->
                    presentation(segments[3], preview = false)?.let { respond(exchange, 200, wrap(it)) }
                        ?: respond(exchange, 404, buildJsonObject { put("message", "No presentation ${segments[3]}") })
                method == "GET" && segments.size == 4 && segments[2] == "presentations_preview" ->
                    presentation(segments[3], preview = true)?.let { respond(exchange, 200, wrap(it)) }
                        ?: respond(exchange, 404, buildJsonObject { put("message", "No presentation ${segments[3]}") })
                method == "POST" && segments.size == 5 && segments[2] == "presentations" && segments[3] == "for_placement" ->
                    forPlacement(segments[4], Json.parseToJsonElement(body.ifEmpty { "{}" }).jsonObject)
                        ?.let { respond(exchange, 200, wrap(it)) }
                        ?: respond(exchange, 404, buildJsonObject { put("message", "No placement ${segments[4]}") })
                method == "GET" && (path == "/user_purchases" || path.endsWith("/paab/user_purchases")) ->
                    respond(exchange, 200, purchasesOf(user))
                method == "POST" && segments.size >= 2 && segments[1] == "purchases" &&
                        segments[0] in setOf("playstore", "amazon", "huawei") ->
                    respond(exchange, 200, validate(user, Json.parseToJsonElement(body).jsonObject, segments[0]))
                method == "GET" && segments.size == 2 && segments[0] == "receipts" ->
                    receipts[segments[1]]?.let {
                        respond(exchange, 200, buildJsonObject {
                            put("receipt", it)
                            put("purchases", purchasesOf(receiptUsers.getValue(segments[1])))
                        })
                    } ?: respond(exchange, 404, buildJsonObject { put("message", "No receipt ${segments[1]}") })
                method == "POST" && path == "/users/transfers" -> {
                    transfer(headers)
                    respond(exchange, 204, null)
                }
                method == "GET" && path == "/users/is_transferred" ->
                    respond(exchange, 200, buildJsonObject { put("transferred", user in transferred) })
                method == "POST" && path == "/v1/events" -> {
                    Json.parseToJsonElement(body).jsonObject["events"]?.jsonArray?.forEach { events.add(it.jsonObject) }
                    respond(exchange, 204, null)
                }
                else -> respond(exchange, 404, buildJsonObject { put("message", "No route $method $path") })
            }
        }
    }

    /** A logged-in user is known by the vendor id header, otherwise by the anonymous id. */
    private fun userOf(headers: Map<String, String>) =
        headers["x-user-vendor-id"] ?: headers["x-user-anonymous-id"] ?: ""

    private fun presentation(vendorId: String, preview: Boolean): JsonObject? {
        val all = data["presentations"]?.jsonArray?.map { it.jsonObject } ?: return null
        val found = if (vendorId == "ply_default") all.firstOrNull { it["default"]?.jsonPrimitive?.contentOrNull == "true" }
        else all.firstOrNull { it.string("vendor_id") == vendorId }
        return found?.let { if (preview) JsonObject(it + ("preview" to JsonPrimitive(true))) else it }
    }

    /**
     * A placement names its presentation; an audience of the placement whose custom attribute
     * equals the value sent takes precedence.
     */
    private fun forPlacement(placementId: String, body: JsonObject): JsonObject? {
        val placement = data["placements"]?.jsonObject?.get(placementId)?.jsonObject ?: return null
        val attributes = body["custom_attributes"]?.jsonObject ?: JsonObject(emptyMap())
        val audience = placement["audiences"]?.jsonArray?.map { it.jsonObject }?.firstOrNull { audience ->
            attributes[audience.string("attribute")]?.jsonPrimitive?.contentOrNull == audience.string("equals")
        }
        val presentationId = audience?.string("presentation") ?: placement.string("presentation") ?: return null
        val presentation = presentation(presentationId, preview = false) ?: return null
        return JsonObject(presentation + mapOf(
            "placement_id" to JsonPrimitive(placementId),
            "placement_vendor_id" to JsonPrimitive(placementId),
            "audience_id" to JsonPrimitive(audience?.string("id") ?: "all"),
            "audience_vendor_id" to JsonPrimitive(audience?.string("id") ?: "all")
        ))
    }

    private fun wrap(presentation: JsonObject) = buildJsonObject { put("presentation", presentation) }

    private fun plans() = data["products"]?.jsonArray.orEmpty().flatMap { product ->
        product.jsonObject["plans"]?.jsonArray.orEmpty().map { it.jsonObject }
    }

    /**
     * Records the purchase of the plan whose store product (and base plan, when sent) matches the
     * receipt, for the user who sent it, and answers with the receipt's validation status.
     */
    private fun validate(user: String, body: JsonObject, store: String): JsonObject {
        val receipt = body["receipt"]?.jsonObject ?: JsonObject(emptyMap())
        val productId = receipt.string("product_id")
        val basePlanId = receipt.string("base_plan_id")
        val token = receipt.string("purchase_token") ?: ""
        val plan = plans().firstOrNull {
            it.string("store_product_id") == productId && (basePlanId == null || it.string("base_plan_id") == null || it.string("base_plan_id") == basePlanId)
        }
        val owner = purchasesByUser.entries.firstOrNull { (_, list) -> list.any { it.token == token } }?.key
        val id = UUID.randomUUID().toString()
        val status = when {
            plan == null -> "FAILED" to "Unknown store product $productId"
            owner != null && owner != user && receipt["allow_transfer"]?.jsonPrimitive?.contentOrNull != "true" ->
                "FAILED" to "This purchase belongs to another user"
            else -> "COMPLETED" to null
        }
        if (status.first == "COMPLETED" && plan != null && owner == null) {
            purchasesByUser.getOrPut(user) { mutableListOf() }.add(Purchase(token, plan, record(plan, receipt, store)))
        }
        receipts[id] = buildJsonObject {
            put("id", id)
            put("validation_status", status.first)
            status.second?.let { put("error_message", it) }
        }
        receiptUsers[id] = user
        return buildJsonObject {
            put("receipt", receipts.getValue(id))
            put("purchases", purchasesOf(user))
        }
    }

    private fun record(plan: JsonObject, receipt: JsonObject, store: String): JsonObject {
        val now = Instant.now().truncatedTo(ChronoUnit.SECONDS)
        val storeType = when (store) {
            "amazon" -> "AMAZON_APP_STORE"
            "huawei" -> "HUAWEI_APP_GALLERY"
            else -> "GOOGLE_PLAY_STORE"
        }
        val months = plan["period_in_months"]?.jsonPrimitive?.contentOrNull?.toLongOrNull() ?: 1L
        return buildJsonObject {
            put("id", UUID.randomUUID().toString())
            put("store_type", storeType)
            put("purchase_token", receipt.string("purchase_token"))
            put("plan_id", plan.string("id"))
            put("purchased_at", now.toString())
            put("original_purchased_at", now.toString())
            if (plan.string("distribution_type") == "renewing_subscription") {
                put("next_renewal_at", now.atZone(java.time.ZoneOffset.UTC).plusMonths(months).toInstant().toString())
                put("subscription_status", "AUTO_RENEWING")
                put("offer_type", if (receipt.string("store_offer_id") != null) "INTRO_OFFER" else "NONE")
            }
            put("environment", if (receipt["is_sandbox"]?.jsonPrimitive?.contentOrNull == "true") "SANDBOX" else "PRODUCTION")
            receipt.string("content_id")?.let { put("content_id", it) }
        }
    }

    private fun purchasesOf(user: String): JsonObject {
        val list = purchasesByUser[user].orEmpty()
        return buildJsonObject {
            put("active_subscriptions", JsonArray(list.filter { it.plan.string("distribution_type") == "renewing_subscription" }.map { it.record }))
            put("non_consumables", JsonArray(list.filter { it.plan.string("distribution_type") == "non_consumable" }.map { it.record }))
        }
    }

    /** Moves the purchases made anonymously to the logged-in user. */
    private fun transfer(headers: Map<String, String>) {
        val anonymous = headers["x-user-anonymous-id"] ?: return
        val vendor = headers["x-user-vendor-id"] ?: return
        purchasesByUser.remove(anonymous)?.let { purchasesByUser.getOrPut(vendor) { mutableListOf() }.addAll(it) }
        transferred.add(vendor)
    }

    private fun respond(exchange: HttpExchange, code: Int, body: JsonElement?) {
        val bytes = body?.toString()?.toByteArray() ?: ByteArray(0)
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) } else exchange.close()
    }

    private fun JsonObject.string(key: String): String? = this[key]?.jsonPrimitive?.contentOrNull

    companion object {
        fun sha1(value: String?): String = MessageDigest.getInstance("SHA-1")
            .digest((value ?: "").toByteArray()).joinToString("") { "%02x".format(it) }
    }
}
