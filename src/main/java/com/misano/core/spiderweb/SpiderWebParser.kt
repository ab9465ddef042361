/*
 * Turns a JSON config string into a list of SpiderWebFlow values, one for each usable object in
 * its full_screen_flows array. parse walks that array by index. For each entry it first applies
 * the shouldShow filter against the caller's user types, then calls parseFlow, which reads
 * frequency, offers, triggers, priority and timer and builds a flow id from the source key, the
 * index and a hash of event names and offer types. Smaller helpers parse offers and trigger
 * properties and drop single malformed entries. A type mismatch thrown by the kotlinx accessors
 * (jsonObject, jsonArray, jsonPrimitive) drops the whole flow, or the whole result if it happens
 * at the root.
 */
package com.misano.core.spiderweb

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Parses SpiderWeb JSON flows.
 * Ignores native_flows (not implemented yet).
 */
object SpiderWebParser {

    /**
     * Keys read from the config. The TYPE_ values are the accepted spellings of a property value's
     * type field, and native_flows is only checked for presence.
     */
    private const val KEY_FULL_SCREEN_FLOWS = "full_screen_flows"
    private const val KEY_NATIVE_FLOWS = "native_flows"
    private const val KEY_ID = "id"
    private const val KEY_SHOULD_SHOW = "shouldShow"
    private const val KEY_USER_TYPE = "userType"
    private const val KEY_FREQ = "freq"
    private const val KEY_FIRST_SHOW = "firstShow"
    private const val KEY_NEXT_SHOW = "nextShow"
    private const val KEY_OFFERS = "offers"
    private const val KEY_TYPE = "type"
    private const val KEY_LIMIT = "limit"
    private const val KEY_PER_SESSION = "perSession"
    private const val KEY_TRIGGERS = "triggers"
    private const val KEY_PRIORITY = "priority"
    private const val KEY_TIMER = "timer"
    private const val KEY_EVENT = "event"
    private const val KEY_PROPERTIES = "properties"
    private const val KEY_USER_PROPERTIES = "user_properties"
    private const val KEY_OP = "op"
    private const val KEY_VALUE = "value"
    private const val TYPE_STRING = "string"
    private const val TYPE_INTEGER = "integer"
    private const val TYPE_DOUBLE = "double"
    private const val TYPE_BOOLEAN = "boolean"
    private const val TYPE_LIST_STRING = "list(string)"
    private const val TYPE_LIST_INTEGER = "list(integer)"
    private const val TYPE_LIST_DOUBLE = "list(double)"
    private const val TYPE_LIST_BOOLEAN = "list(boolean)"
    private const val KEY_PAYWALL = "paywall"
    private const val KEY_DAYS = "days"
    private const val KEY_MAX_VIEWS = "maxViews"
    private const val KEY_PER_DAYS = "perDays"

    private val json =
        Json {
            ignoreUnknownKeys = true
        }

    /**
     * Parses full_screen_flows from JSON.
     * @param jsonString Raw JSON string
     * @param trackedOffers List of tracked offer type names
     * @param userTypes Set of user types to filter flows
     * @param sourceKey Source key for flow_id generation
     * @param logger Optional logger for debug output
     * @return List of parsed flows
     */
    fun parse(
        jsonString: String?,
        trackedOffers: List<String>,
        userTypes: Set<String>,
        sourceKey: String = "source",
        logger: ((String) -> Unit)? = null,
    ): List<SpiderWebFlow> {
        // Null, empty and whitespace-only input all give an empty list without touching the
        // parser.
        if (jsonString.isNullOrBlank()) {
            logger?.invoke("SpiderWebParser: empty JSON for source=$sourceKey")
            return emptyList()
        }

        // Any exception outside the per-flow try is caught below and yields an empty list instead
        // of propagating. Examples are malformed JSON, a root that is not an object, or a
        // full_screen_flows that is not an array.
        return try {
            val root = json.parseToJsonElement(jsonString).jsonObject

            if (root[KEY_NATIVE_FLOWS] != null) {
                logger?.invoke("SpiderWebParser: native_flows found but ignored (not implemented yet)")
            }

            // A missing full_screen_flows key returns an empty list without writing the
            // parsed_flows log line.
            val fullScreenFlowsArray = root[KEY_FULL_SCREEN_FLOWS]?.jsonArray ?: return emptyList()

            // The array index, not the position among kept flows, is passed on, so flow ids keep
            // the source position even when earlier entries are skipped. Non-object elements are
            // dropped silently.
            val flows = fullScreenFlowsArray.mapNotNullIndexed { index, elem ->
                val obj = elem as? JsonObject ?: return@mapNotNullIndexed null
                // The inner try isolates each flow: one bad entry is logged and skipped while the
                // rest are still returned.
                try {
                    if (!shouldShow(obj, userTypes)) return@mapNotNullIndexed null
                    parseFlow(obj, index, trackedOffers, sourceKey, logger)
                } catch (e: Exception) {
                    logger?.invoke("SpiderWebParser: skipped flow index=$index source=$sourceKey: ${e.message}")
                    null
                }
            }

            logger?.invoke("SpiderWebParser: source=$sourceKey parsed_flows=${flows.size}")
            flows
        } catch (e: Exception) {
            logger?.invoke("SpiderWebParser: failed to parse source=$sourceKey: ${e.message}")
            emptyList()
        }
    }

    /**
     * Returns false only when shouldShow is the primitive false, or an object whose userType list
     * shares nothing with userTypes. Example: userType ["premium","trial"] with userTypes {"free"}
     * gives false, and with {"trial"} gives true.
     */
    private fun shouldShow(obj: JsonObject, userTypes: Set<String>): Boolean {
        val shouldShowEl = obj[KEY_SHOULD_SHOW] ?: return true
        when (shouldShowEl) {
            is JsonPrimitive -> {
                // Content is compared as text, so both the boolean true and the string "true"
                // match. Other primitives, such as null or numbers, fall through to the final
                // return true.
                when (shouldShowEl.content) {
                    "true" -> return true
                    "false" -> return false
                }
            }

            is JsonObject -> {
                // A userType that exists but is not an array throws here, and the caller catches
                // it and treats the flow as skipped.
                val userTypeArr = shouldShowEl[KEY_USER_TYPE]?.jsonArray ?: return true
                val flowUserTypes =
                    userTypeArr
                        .mapNotNull { (it as? JsonPrimitive)?.content }
                        .filter { it.isNotEmpty() }
                        .toSet()
                // An empty list, or one holding only empty strings, places no restriction.
                if (flowUserTypes.isEmpty()) return true
                return flowUserTypes.any { it in userTypes }
            }

            else -> return true
        }
        return true
    }

    private fun parseFlow(
        obj: JsonObject,
        index: Int,
        trackedOffers: List<String>,
        sourceKey: String,
        logger: ((String) -> Unit)?,
    ): SpiderWebFlow? {
        // freq and its firstShow are required. A missing key or a non-integer firstShow returns
        // null, which mapNotNullIndexed drops without logging, while a freq that is not an object
        // throws and is logged as skipped. nextShow may be absent or unparseable and then stays
        // null.
        val freqObj = obj[KEY_FREQ]?.jsonObject ?: return null
        val firstShow =
            freqObj[KEY_FIRST_SHOW]?.jsonPrimitive?.content?.toIntOrNull() ?: return null
        val nextShow =
            freqObj[KEY_NEXT_SHOW]?.jsonPrimitive?.content?.toIntOrNull()
        val freq = SpiderWebFlow.Frequency(firstShow, nextShow)

        val offersArr = obj[KEY_OFFERS]?.jsonArray ?: return null
        val offers = parseOffers(offersArr, trackedOffers)

        // Triggers are parsed before the offers emptiness check, so a non-object properties value
        // in any trigger still throws even when no offer survived.
        val triggersArr = obj[KEY_TRIGGERS]?.jsonArray ?: return null
        val triggers = parseTriggers(triggersArr)
        // A flow needs at least one usable offer and one usable trigger after filtering, and an
        // array holding only invalid entries counts as empty.
        if (offers.isEmpty()) return null
        if (triggers.isEmpty()) return null

        // A missing or unparseable priority or timer defaults to zero.
        val priority =
            obj[KEY_PRIORITY]?.jsonPrimitive?.content?.toLongOrNull()?.toUInt() ?: 0u
        val timer =
            obj[KEY_TIMER]?.jsonPrimitive?.content?.toIntOrNull() ?: 0

        val hash = buildSemanticHash(offers, triggers)
        // Example: sourceKey "remote", index 3 and hash "1a2b" give "flow-remote-3-1a2b".
        val flowId = "flow-$sourceKey-$index-$hash"
        logger?.invoke("SpiderWebParser: flow_id=$flowId source=$sourceKey index=$index")

        return SpiderWebFlow(
            id = flowId,
            offers = offers,
            triggers = triggers,
            frequency = freq,
            priority = priority,
            timer = timer,
        )
    }

    /**
     * Each offer needs a recognised type and a limit object with an integer perSession, otherwise
     * it is dropped. A limit that is present but not an object throws and drops the flow.
     */
    private fun parseOffers(
        arr: JsonArray,
        trackedOffers: List<String>,
    ): List<SpiderWebFlow.Offer> =
        arr.mapNotNull { elem ->
            val o = elem as? JsonObject ?: return@mapNotNull null
            val offerType = parseOfferType(o) ?: return@mapNotNull null
            val limitObj = o[KEY_LIMIT]?.jsonObject
            val baseLimit = parseOfferLimit(limitObj) ?: return@mapNotNull null
            val limit = convertLimitForTrackedOffers(offerType, baseLimit, limitObj, trackedOffers)
            SpiderWebFlow.Offer(offerType, limit)
        }

    /**
     * A paywall offer must carry a non-empty id. Every other type string must equal the jsonKey of
     * an AdProvider entry, and anything else is rejected.
     */
    private fun parseOfferType(obj: JsonObject): SpiderWebFlow.OfferType? {
        val type = (obj[KEY_TYPE] as? JsonPrimitive)?.content ?: return null
        if (type == KEY_PAYWALL) {
            val id = (obj[KEY_ID] as? JsonPrimitive)?.content ?: return null
            if (id.isEmpty()) return null
            return SpiderWebFlow.OfferType.Paywall(id)
        }
        val provider = AdProvider.entries.firstOrNull { it.jsonKey == type } ?: return null
        return SpiderWebFlow.OfferType.InterstitialAd(provider)
    }

    private fun parseOfferLimit(limitObj: JsonObject?): SpiderWebFlow.OfferLimit? {
        if (limitObj == null) return null
        val perSession =
            (limitObj[KEY_PER_SESSION] as? JsonPrimitive)?.content?.toIntOrNull() ?: return null
        return SpiderWebFlow.OfferLimit.Session(perSession)
    }

    /**
     * Upgrades a session limit to WithDays only when the offer's displayName is in trackedOffers
     * and limit.perDays holds integer days and maxViews; any missing piece keeps baseLimit.
     * Example: a tracked offer with {perSession:2, perDays:{days:7, maxViews:3}} becomes
     * WithDays(2, PerDay(7, 3)), while an untracked one stays Session(2).
     */
    private fun convertLimitForTrackedOffers(
        offerType: SpiderWebFlow.OfferType,
        baseLimit: SpiderWebFlow.OfferLimit,
        limitObj: JsonObject?,
        trackedOffers: List<String>,
    ): SpiderWebFlow.OfferLimit {
        val name = offerType.displayName()
        if (trackedOffers.contains(name) && limitObj != null) {
            val perDaysObj = limitObj[KEY_PER_DAYS]?.jsonObject
            if (perDaysObj != null) {
                val days =
                    (perDaysObj[KEY_DAYS] as? JsonPrimitive)?.content?.toIntOrNull()
                        ?: return baseLimit
                val maxViews =
                    (perDaysObj[KEY_MAX_VIEWS] as? JsonPrimitive)?.content?.toIntOrNull()
                        ?: return baseLimit
                // Carries perSession over from either limit kind. When called from parseOffers the
                // base is always a Session.
                val perSession = when (baseLimit) {
                    is SpiderWebFlow.OfferLimit.Session -> baseLimit.perSession
                    is SpiderWebFlow.OfferLimit.WithDays -> baseLimit.perSession
                }
                return SpiderWebFlow.OfferLimit.WithDays(
                    perSession = perSession,
                    perDays = SpiderWebFlow.PerDay(days = days, maxViews = maxViews),
                )
            }
        }
        return baseLimit
    }

    /**
     * A trigger needs a non-empty event string. properties and user_properties are optional and
     * become empty maps when absent, but they throw if present and not objects.
     */
    private fun parseTriggers(arr: JsonArray): List<SpiderWebFlow.EventTrigger> =
        arr.mapNotNull { elem ->
            val o = elem as? JsonObject ?: return@mapNotNull null
            val event = (o[KEY_EVENT] as? JsonPrimitive)?.content ?: return@mapNotNull null
            if (event.isEmpty()) return@mapNotNull null
            val properties = parseEventProperties(o[KEY_PROPERTIES]?.jsonObject)
            val userProperties = parseEventProperties(o[KEY_USER_PROPERTIES]?.jsonObject)

            SpiderWebFlow.EventTrigger(
                eventName = event,
                properties = properties,
                userProperties = userProperties,
            )
        }

    private fun parseEventProperties(propsObj: JsonObject?): Map<String, SpiderWebFlow.EventProperty> {
        if (propsObj == null) return emptyMap()
        val result = mutableMapOf<String, SpiderWebFlow.EventProperty>()
        for ((key, value) in propsObj) {
            val propObj = value as? JsonObject ?: continue
            // The operator is matched without regard to case. A missing op means eq, and an
            // unrecognised op also falls back to EQ instead of dropping the property.
            val opStr = (propObj[KEY_OP] as? JsonPrimitive)?.content?.lowercase() ?: "eq"
            val op =
                SpiderWebFlow.PropertyOperator.entries.firstOrNull { it.jsonKey == opStr }
                    ?: SpiderWebFlow.PropertyOperator.EQ
            // The value must be an object carrying its own type and value. A bare primitive here
            // throws and drops the whole flow.
            val valueObj = propObj[KEY_VALUE]?.jsonObject ?: continue
            // Properties with an unknown value type, or a list type without an array, are left out
            // of the map while the flow itself is kept.
            val propValue = parsePropertyValue(valueObj) ?: continue
            result[key] = SpiderWebFlow.EventProperty(operator = op, value = propValue)
        }
        return result
    }

    private fun parsePropertyValue(valueObj: JsonObject): SpiderWebFlow.PropertyValue? {
        // A missing type is read as string. Scalar types never fail: a missing or unparseable
        // value becomes "", 0, 0.0 or false, and a boolean is true only for the exact text true.
        val typeStr = (valueObj["type"] as? JsonPrimitive)?.content ?: TYPE_STRING
        return when (typeStr) {
            TYPE_STRING -> {
                val v = (valueObj[KEY_VALUE] as? JsonPrimitive)?.content ?: ""
                SpiderWebFlow.PropertyValue.StringValue(v)
            }

            TYPE_INTEGER -> {
                val v = (valueObj[KEY_VALUE] as? JsonPrimitive)?.content?.toIntOrNull() ?: 0
                SpiderWebFlow.PropertyValue.IntegerValue(v)
            }

            TYPE_DOUBLE -> {
                val v = (valueObj[KEY_VALUE] as? JsonPrimitive)?.content?.toDoubleOrNull() ?: 0.0
                SpiderWebFlow.PropertyValue.DoubleValue(v)
            }

            TYPE_BOOLEAN -> {
                val v = (valueObj[KEY_VALUE] as? JsonPrimitive)?.content == "true"
                SpiderWebFlow.PropertyValue.BooleanValue(v)
            }

            // List types need value to be an array: an absent value returns null, and a non-array
            // throws and drops the flow. Elements that fail conversion are dropped one by one, so
            // list(integer) [1, "2", "x"] gives [1, 2].
            TYPE_LIST_STRING -> {
                val arr = valueObj[KEY_VALUE]?.jsonArray ?: return null
                SpiderWebFlow.PropertyValue.StringListValue(
                    arr.mapNotNull { (it as? JsonPrimitive)?.content },
                )
            }

            TYPE_LIST_INTEGER -> {
                val arr = valueObj[KEY_VALUE]?.jsonArray ?: return null
                SpiderWebFlow.PropertyValue.IntegerListValue(
                    arr.mapNotNull { (it as? JsonPrimitive)?.content?.toIntOrNull() },
                )
            }

            TYPE_LIST_DOUBLE -> {
                val arr = valueObj[KEY_VALUE]?.jsonArray ?: return null
                SpiderWebFlow.PropertyValue.DoubleListValue(
                    arr.mapNotNull { (it as? JsonPrimitive)?.content?.toDoubleOrNull() },
                )
            }

            // toBooleanStrictOrNull accepts only lowercase true and false, so "TRUE" is dropped.
            TYPE_LIST_BOOLEAN -> {
                val arr = valueObj[KEY_VALUE]?.jsonArray ?: return null
                SpiderWebFlow.PropertyValue.BooleanListValue(
                    arr.mapNotNull { (it as? JsonPrimitive)?.content?.toBooleanStrictOrNull() },
                )
            }

            else -> {
                null
            }
        }
    }

    /**
     * Triggers are sorted by event name while offers keep their order, so reordering triggers
     * leaves the hash unchanged but reordering offers changes it. Properties are not included.
     * Example: triggers open and close with paywall p1 join to "close|open|pw:p1".
     */
    private fun buildSemanticHash(
        offers: List<SpiderWebFlow.Offer>,
        triggers: List<SpiderWebFlow.EventTrigger>,
    ): String {
        val parts = mutableListOf<String>()
        triggers.sortedBy { it.eventName }.forEach { parts.add(it.eventName) }
        offers.forEach { o ->
            when (val t = o.type) {
                is SpiderWebFlow.OfferType.Paywall -> parts.add("pw:${t.id}")
                is SpiderWebFlow.OfferType.InterstitialAd -> parts.add("ad:${t.provider.name}")
            }
        }
        val hashable = parts.joinToString("|")
        // String.hashCode gives a signed Int, and toUInt maps negatives onto the upper range so
        // the hex text has no minus sign; for example, -1 becomes ffffffff. The hex text has no
        // zero padding.
        return hashable.hashCode().toUInt().toString(16)
    }

    /**
     * Works like mapNotNull but also passes each element's index, and the lambda returns null to
     * skip an element.
     */
    private inline fun <T> JsonArray.mapNotNullIndexed(transform: (Int, JsonElement) -> T?): List<T> {
        val mapped = mutableListOf<T>()
        for (i in 0 until size) {
            val v = transform(i, this[i])
            if (v != null) mapped.add(v)
        }
        return mapped
    }
}
