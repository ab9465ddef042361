/*
 * Helpers for the presentation views. They turn size strings (plain dp integers or "N%") into
 * pixel layout values, build the view for a component model and run its setup against a parent
 * group, and parse colors that may be given alpha-last. The date helpers produce and parse
 * ISO-8601 text, using java.time from API 26 and the GMT formatter from fentenoDateFormat on older
 * versions. JSONObject.toMap turns nested JSON into Kotlin maps and lists.
 */
package io.fenteno.views

import android.content.res.Resources
import android.graphics.Color
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import io.fenteno.ext.Direction
import io.fenteno.ext.PLYLogger
import io.fenteno.managers.PLYManager
import io.fenteno.views.presentation.children.ImageView
import io.fenteno.views.presentation.children.LabelView
import io.fenteno.views.presentation.children.LoaderView
import io.fenteno.views.presentation.children.LottieView
import io.fenteno.views.presentation.children.SeparatorView
import io.fenteno.views.presentation.children.SpaceView
import io.fenteno.views.presentation.children.VideoView
import io.fenteno.views.presentation.containers.CarouselView
import io.fenteno.views.presentation.containers.FrameView
import io.fenteno.views.presentation.containers.ScrollContainerView
import io.fenteno.views.presentation.containers.StackView
import io.fenteno.views.presentation.models.Carousel
import io.fenteno.views.presentation.models.Component
import io.fenteno.views.presentation.models.Frame
import io.fenteno.views.presentation.models.Image
import io.fenteno.views.presentation.models.Label
import io.fenteno.views.presentation.models.Loader
import io.fenteno.views.presentation.models.Lottie
import io.fenteno.views.presentation.models.Scroll
import io.fenteno.views.presentation.models.Separator
import io.fenteno.views.presentation.models.Spacer
import io.fenteno.views.presentation.models.Stack
import io.fenteno.views.presentation.models.Video
import io.fenteno.views.presentation.views.DebouncedOnClickListener
import io.fenteno.views.presentation.views.FentenoView
import org.json.JSONArray
import org.json.JSONObject
import java.time.Instant
import java.util.TimeZone
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * A null height gives defaultHeight. A string with no "%" is read as dp and converted to pixels,
 * and a non-numeric one also falls back to defaultHeight. A percentage is applied to the parent's
 * measured height minus its top and bottom padding. For example, "50%" with a 1000 px parent
 * padded 20 on each side gives 960 × 0.5 = 480. An unparsable prefix such as "x%" becomes 0% and
 * so yields 0 px.
 */
fun View.computeHeight(height: String?, defaultHeight: Int = ViewGroup.LayoutParams.WRAP_CONTENT, defaultParentHeight: Int? = null): Int {
    if (height == null) return defaultHeight

    if (height.contains("%")) {
        val percentage = height.substring(0, height.indexOf("%")).toIntOrNull() ?: 0
        val ratio = percentage / 100f

        // When a parent exists, its measuredHeight is always non-null, so defaultParentHeight is
        // used only without a parent. An unmeasured parent yields 0 or less and falls through to
        // defaultHeight.
        val parent = this.parent as View?
        val parentHeight = (parent?.measuredHeight ?: defaultParentHeight ?: 0) - (parent?.paddingTop ?: 0) - (parent?.paddingBottom ?: 0)

        return when {
            // Inside a ConstraintLayout a size of 0 means "match constraints", so full height is
            // expressed that way rather than as MATCH_PARENT.
            ratio == 1f && parent is androidx.constraintlayout.widget.ConstraintLayout -> 0
            ratio == 1f -> ViewGroup.LayoutParams.MATCH_PARENT
            parentHeight > 0 -> (parentHeight * ratio).roundToInt()
            else -> defaultHeight
        }

    } else {
        return height.toIntOrNull()?.px() ?: defaultHeight
    }
}

/**
 * Works like computeHeight but subtracts start and end padding. Here both full-size branches
 * return MATCH_PARENT, even inside a ConstraintLayout.
 */
fun View.computeWidth(width: String?, defaultWidth: Int = ViewGroup.LayoutParams.WRAP_CONTENT, defaultParentWidth: Int? = null): Int {
    if (width == null) return defaultWidth

    if (width.contains("%")) {
        val percentage = width.substring(0, width.indexOf("%")).toIntOrNull() ?: 0
        val ratio = percentage / 100f

        val parent = this.parent as View?
        val parentWidth = (parent?.measuredWidth ?: defaultParentWidth ?: 0) - (parent?.paddingStart ?: 0) - (parent?.paddingEnd ?: 0)

        return when {
            ratio == 1f && parent is ConstraintLayout -> ViewGroup.LayoutParams.MATCH_PARENT
            ratio == 1f -> ViewGroup.LayoutParams.MATCH_PARENT
            parentWidth > 0 -> (parentWidth * ratio).roundToInt()
            else -> defaultWidth
        }

    } else {
        return width.toIntOrNull()?.px() ?: defaultWidth
    }
}

/**
 * Each known model subtype is paired with its view, and a Scroll without a direction is laid out
 * vertically. Unknown component types return null and skip setup.
 */
fun ViewGroup.getComponentView(component: Component): FentenoView<*>? {
    val componentView: FentenoView<*>? = when (component) {
        is Spacer -> SpaceView(context, component)
        is Separator -> SeparatorView(context, component)
        is Stack -> StackView(context, component)
        is Frame -> FrameView(context, component)
        is Scroll -> ScrollContainerView(context, component.direction ?: Direction.vertical, component)
        is Label -> LabelView(context, component)
        is Image -> ImageView(context, component)
        is Lottie -> LottieView(context, component)
        is Video -> VideoView(context, component)
        is Loader -> LoaderView(context, component)
        is Carousel -> CarouselView(context, component)
        else -> null
    }

    componentView?.setup(this)

    return componentView
}

internal fun getCurrentDate(): String {
    return if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
        java.time.Instant.now().toString()
    } else {
        java.util.Date().toISO8601()
    }
}

internal fun getCurrentTimestamp(): Long {
    return if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
        Instant.now().toEpochMilli()
    } else {
        java.util.Date().time
    }
}

/**
 * Unlike computeHeight, a percentage is taken of the given parentHeight with no padding removed.
 * For example, "25%" of 800 gives 200. Zero, negative or unparsable sizes, and a non-positive
 * parentHeight, all give 0.
 */
fun View.getProperDimensions(size: String?, parentHeight: Int): Int {
    size ?: return 0

    val rawSize = size.toIntOrNull()
    if (rawSize != null && rawSize > 0) {
        return rawSize.px()
    }

    if (size.contains("%")) {
        val percentage = (size.substring(0, size.indexOf("%"))).toIntOrNull() ?: 0
        val ratio = percentage / 100f
        return if (parentHeight > 0) (parentHeight * ratio).roundToInt() else 0
    }

    return 0
}

/**
 * Integer division truncates, so 1999 ms counts as 1 second. abs makes timestamps in the future
 * count as positive too.
 */
internal fun Long.intervalInSecondsSinceNow() = abs((getCurrentTimestamp() - this) / 1000)

/**
 * Follows the direction of PLYManager.locale, not the layout direction set on any view.
 */
internal val isRightToLeft: Boolean
    get() = TextUtils.getLayoutDirectionFromLocale(PLYManager.locale) == View.LAYOUT_DIRECTION_RTL

/**
 * Compares calendar year and day-of-year in the device's default time zone, so the time of day is
 * ignored.
 */
internal fun java.util.Date.isSameDay(other: java.util.Date): Boolean {
    val day = java.util.Calendar.getInstance()
    day.time = this
    val otherDay = java.util.Calendar.getInstance()
    otherDay.time = other
    return day.get(java.util.Calendar.YEAR) == otherDay.get(java.util.Calendar.YEAR) &&
            day.get(java.util.Calendar.DAY_OF_YEAR) == otherDay.get(java.util.Calendar.DAY_OF_YEAR)
}

internal fun java.util.Date.isYesterday(): Boolean {
    val now = java.util.Calendar.getInstance()
    val day = java.util.Calendar.getInstance()

    now.time = java.util.Date()
    day.time = this

    // Calendar.add rolls across the year boundary: on 1 January this becomes 31 December of the
    // previous year, which the YEAR check then matches.
    now.add(java.util.Calendar.DAY_OF_YEAR, -1)

    return now.get(java.util.Calendar.YEAR) == day.get(java.util.Calendar.YEAR) &&
            now.get(java.util.Calendar.DAY_OF_YEAR) == day.get(java.util.Calendar.DAY_OF_YEAR)
}


fun View.onClick(
    debounceTime: Long,
    action: (View) -> Unit
) {
    setOnClickListener(DebouncedOnClickListener(debounceTime) { action(it) })
}

/**
 * Null, empty or unparseable input returns defaultColor. A missing "#" is added first. A
 * 9-character result is taken as #RRGGBBAA and reordered, so "FF000080" becomes "#80FF0000".
 */
fun String?.parseColor(defaultColor: Int = Color.TRANSPARENT): Int {
    return try {
        if (this == null || this.isEmpty()) {
            defaultColor
        } else {
            var hex = if (this.startsWith("#")) this else "#$this"
            if (hex.length == 9) {
                hex = hex.putAlphaHexInFront()
            }
            Color.parseColor(hex)
        }
    } catch (e: Exception) {
        defaultColor
    }
}

/**
 * With the time zone set to GMT, the X pattern writes a zero offset as "Z". Each call builds a new
 * SimpleDateFormat, so no instance is shared between callers.
 */
internal fun fentenoDateFormat() = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssX", java.util.Locale.US).apply { timeZone = TimeZone.getTimeZone("GMT") }

// Turns #RRGGBBAA into #AARRGGBB, the order expected by Color.parseColor
internal fun String.putAlphaHexInFront(): String {
    if (this.length != 9) return this

    // For "#11223344", alpha is "44" and color is "112233", giving "#44112233".
    val alpha = this.substring(7)
    val color = this.substring(1, 7)

    return "#$alpha$color"
}

/**
 * Converts dp to pixels using the system display density, rounded. For example, 16 at density 2.75
 * gives 44.
 */
fun Int.px(): Int = (this * Resources.getSystem().displayMetrics.density).roundToInt()

fun Float.px(): Float = this * Resources.getSystem().displayMetrics.density

/**
 * Only text matching fentenoDateFormat's seconds-precision pattern parses. A failure is logged and
 * returns null.
 */
internal fun String.toDate(): java.util.Date? {
    return try {
        fentenoDateFormat().parse(this)
    } catch (e: Exception) {
        PLYLogger.log("Error parsing date: $this", e)
        null
    }
}

internal fun String.toEpoch(): Long? {
    return if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
        try {
            // Instant.parse accepts any ISO-8601 instant, including fractional seconds. The
            // older-version branch below accepts only the fixed pattern of fentenoDateFormat.
            Instant.parse(this).toEpochMilli()
        } catch (e: Exception) {
            null
        }
    } else {
        try {
            fentenoDateFormat().parse(this)?.time
        } catch (e: Exception) {
            null
        }
    }
}

internal fun java.util.Date.toISO8601(): String {
    return try {
        // A formatting failure yields an empty string instead of throwing.
        fentenoDateFormat().format(this)
    } catch (e: Exception) {
        ""
    }
}

/**
 * Builds a map from this object's keys. Nested objects are converted recursively, and
 * JSONObject.NULL becomes Kotlin null.
 */
internal fun JSONObject.toMap(): Map<String, Any?> = keys().asSequence().associateWith {
    when (val value = this[it]) {
        is JSONArray -> {
            // An array is rewritten as an object keyed "0", "1" and so on, and converted through
            // toMap so its elements get the same treatment. Its values are then returned as a
            // list.
            val map = (0 until value.length()).associate { Pair(it.toString(), value[it]) }
            JSONObject(map).toMap().values.toList()
        }
        is JSONObject -> value.toMap()
        JSONObject.NULL -> null
        else            -> value
    }
}
