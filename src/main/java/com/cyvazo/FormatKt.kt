/*
 * Builds one-line, human-readable descriptions of SDK objects for logging, plus helpers for
 * byte-size formatting and list joining. Most describers fill a String.format template from an
 * object's fields. Nested values reuse other describers: describeFailure calls
 * describeErrorResponse and describeThrowable, and describeIdentification calls
 * describeProperties. String.format without a locale uses the default locale, while formatByteSize
 * pins Locale.ROOT.
 */
package com.cyvazo

import android.app.Activity
import android.util.Log
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.cyvazo.android.core.api.model.Properties
import java.util.Locale
import kotlin.math.ln
import kotlin.math.pow

internal fun Activity.describeActivity(): String {
    return String.format("Activity(class = %s, title = %s)", this::class.java.simpleName, title)
}

/**
 * Returns the full trace text, which describeThrowable embeds, so those descriptions can span many
 * lines.
 */
internal fun Throwable.stackTraceOf(): String {
    return Log.getStackTraceString(this)
}

internal fun VideoSize.describeVideoSize(): String {
    return String.format("VideoSize(width = %d height = %d)", width, height)
}

/**
 * A null message prints as "no message" rather than "null".
 */
internal fun Throwable.describeThrowable(): String {
    return String.format(
        "Throwable(class = %s, message = %s, trace = %s)",
        this::class.java.simpleName, message ?: "no message", stackTraceOf()
    )
}

/**
 * With publicFormat true, only id and index are shown; the default false dumps the whole record as
 * JSON via toJSONObject.
 */
internal fun SessionRecord.describeRecord(publicFormat: Boolean = false): String {
    return when (publicFormat) {
        true -> String.format("Record(id = %s, index = %s)", id, recordIndex)
        false -> toJSONObject().toString()
    }
}

internal fun RecordData.describeRecordData(): String {
    return String.format(
        "RecordData(sessionId = %s, recordIndex = %s, visitorId = %s)",
        sessionId, recordIndex, visitorId
    )
}

internal fun RecordRenderingData.describeRecordRenderingData(): String {
    return String.format(
        "RecordRenderingData(sessionId = %s, recordIndex = %s, visitorId = %s)",
        sessionId, recordIndex, visitorId
    )
}

internal fun Fragment.describeFragment(): String {
    return String.format("Fragment(class = %s, id = %s)", this::class.java.simpleName, id)
}

internal fun FragmentManager.describeFragmentManager(): String {
    return String.format("FragmentManager(class = %s)", this::class.java.simpleName)
}

/**
 * A missing error or exception prints as "-"; %d requires responseCode to be an integral type, or
 * formatting throws.
 */
internal fun TaskResult.Failure.describeFailure(): String {
    return String.format(
        "Result.Failure(code = %d, error = %s, exception = %s)",
        responseCode,
        this.error?.describeErrorResponse() ?: "-",
        this.exception?.describeThrowable() ?: "-"
    )
}

internal fun ErrorResponse.describeErrorResponse(): String {
    return String.format(
        "ErrorResponse(ok = %b, error = %s, message = %s)",
        ok, error, message
    )
}

internal fun InternalLog.describeInternalLog(): String {
    return String.format(
        "InternalLog(key = %s, severity = %s)",
        key, severity
    )
}

internal fun SetupConfiguration.describeSetupConfiguration(): String {
    return String.format(
        "SetupConfiguration(writerHost = %s, storeGroup = %s)",
        writerHost, storeGroup
    )
}

internal fun SessionData.describeSessionData(): String {
    return String.format(
        "BaseData.SessionData(sessionId = %s, visitorId = %s)",
        sessionId, visitorId
    )
}

/**
 * A null properties value reaches %s as null and prints as "null".
 */
internal fun Identification.describeIdentification(): String {
    return String.format(
        "Identification(userId = %s, properties = %s)",
        userId, properties?.describeProperties()
    )
}

internal fun RecordJobData.describeRecordJobData(): String {
    return String.format(
        "RecordJobData(sessionId = %s. recordIndex = %s, mobileData = %s, visitorId = %s, writerHost = %s, group = %s)",
        sessionId, recordIndex, mobileData, visitorId, writerHost, group
    )
}

internal fun SessionJobData.describeSessionJobData(): String {
    return String.format(
        "SessionJobData(sessionId = %s, mobileData = %s, visitorId = %s, writerHost = %s, group = %s)",
        sessionId, mobileData, visitorId, writerHost, group
    )
}

/**
 * The Int overload widens to Long and defaults to SI units, which are 1000-based.
 */
internal fun Int.formatByteSize(si: Boolean = true): String = toLong().formatByteSize(si)

/**
 * When si is false, units are 1024-based binary units.
 */
internal fun Long.formatByteSize(si: Boolean): String {
    val unit = if (si) 1000.0 else 1024.0
    // Values below one unit, negatives included, print as raw bytes, e.g. 999 in SI mode gives
    // "999 B".
    if (this < unit) {
        return "$this B"
    }
    // exp is the truncated logarithm in base unit, e.g. for 1500 in SI, ln(1500)/ln(1000) ≈ 1.06,
    // which gives 1.
    val exp = (ln(toDouble()) / ln(unit)).toInt()
    // exp - 1 indexes the prefix letters; binary mode uses an uppercase K and appends "i", giving
    // KiB, MiB and so on.
    val pre = "${(if (si) "kMGTPE" else "KMGTPE")[exp - 1]}${if (si) "" else "i"}"
    // Example: 1500 in SI gives 1500/1000 = 1.5 and "1.5 kB", and 1536 in binary gives "1.5 KiB";
    // Locale.ROOT keeps "." as the decimal separator.
    return String.format(Locale.ROOT, "%.1f %sB", toDouble() / unit.pow(exp), pre)
}

internal fun Properties.describeProperties(): String {
    return "Properties(type = $type, internalMap = ${map.toFormattedString()})"
}

/**
 * Works on a fresh iterator, so the list itself is left unchanged.
 */
internal fun <T> List<T>.joinList(newLineDivider: Boolean = false, format: ((T) -> String)? = null): String {
    return iterator().joinIterator(newLineDivider, format)
}

/**
 * Consumes the iterator; an empty one yields "<empty>" rather than "[]".
 */
internal fun <T> Iterator<T>.joinIterator(newLineDivider: Boolean, format: ((T) -> String)?): String {
    if (!hasNext()) return "<empty>"
    return StringBuilder().apply {
        append(if (newLineDivider) "[\n" else "[")
        while (hasNext()) {
            // Without format, the raw element is appended through its toString.
            val value = if (format != null) format(next()) else next()
            append(value)
            // The separator is written only between elements, because the next element is checked
            // for before the separator is appended.
            if (hasNext()) {
                append(if (newLineDivider) ",\n" else ", ")
            }
        }
        append(if (newLineDivider) "\n]" else "]")
    }.toString()
}
