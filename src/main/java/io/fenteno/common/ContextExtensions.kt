/*
 * Extension functions on Context for detecting the device kind, reading strings in a forced
 * locale, choosing plural string resources, opening PDFs, showing alerts and finding the hosting
 * Activity. The localized lookups copy the current configuration, set a locale taken from
 * PLYManager or Fenteno, and read the string through a context created from that copy. getPlural
 * builds a resource name from the count and formats the result through plyPaywallString.
 * deviceType combines the separate ui-mode checks in a fixed priority order.
 */
package io.fenteno.common

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.os.Build

import io.fenteno.R
import io.fenteno.ext.PLYAlertMessage
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.Fenteno
import io.fenteno.managers.PLYManager

fun Context.isTablet(): Boolean {
    return resources.getBoolean(R.bool.ply_isTablet)
}

fun Context.getScreenWidth(): Int {
    return resources.displayMetrics.widthPixels
}

fun Context.getScreenHeight(): Int {
    return resources.displayMetrics.heightPixels
}

/**
 * Looks up a string resource named after resource plus a suffix chosen by number. For example,
 * resource "days" with number 3 tries "days_plural_rule_three", then "days_plural_rule_many", then
 * bare "days". A null resource, or no matching resource, gives "".
 */
fun Context.getPlural(resource: String?, number: Int, vararg args: Any): String {
    if (resource == null) {
        return ""
    }

    val rule = when {
        number < 1 -> "_plural_rule_none"
        number == 1 -> "_plural_rule_one"
        number == 3 -> "_plural_rule_three"
        number == 6 -> "_plural_rule_six"
        else -> "_plural_rule_many"
    }

    val res = resources.getIdentifier(resource + rule, "string", packageName)
    val resMany = when {
       number == 3 || number == 6 -> resources.getIdentifier(resource + "_plural_rule_many", "string" , packageName)
        else -> 0
    }

    var text = ""
    if (res != 0) {
        // With no args the count itself fills the format, so "%d days" with number 5 becomes "5
        // days".
        text = plyPaywallString(res).format(*(if (args.isNotEmpty()) args else arrayOf(number)))
    } else if (resMany != 0) {
        text = plyPaywallString(resMany).format(*(if (args.isNotEmpty()) args else arrayOf(number)))
    } else {
        // The bare resource is a last resort and is returned without formatting.
        val line = resources.getIdentifier(resource, "string", packageName)
        if (line != 0) {
            text = plyPaywallString(line)
        }
    }

    return text
}

/**
 * Prefers an installed app that views PDFs. If none resolves, the same intent is pointed at a web
 * document viewer, with the encoded URL as a query parameter and the type set to HTML. If neither
 * can start, the failure is logged rather than thrown.
 */
fun Context.openPDFUrl(url: String) {
    val intent = Intent(Intent.ACTION_VIEW)
    intent.setDataAndType(Uri.parse(url), "application/pdf")

    try {
        if (intent.resolveActivity(packageManager) != null) {
            startActivity(intent)
        } else {
            intent.setDataAndType(Uri.parse("https://docs.google.com/viewer?url=${Uri.encode(url)}"), "text/html")
            startActivity(intent)
        }
    } catch (error: ActivityNotFoundException) {
        PLYLogger.internalLog("Unable to find activity to open pdf file", error)
    }
}

internal fun Context.parseColor(color: String?): Int {

    // Black is the result for a null, empty or unparsable color.
    var parsed = Color.parseColor("#000000")

    if (!color.isNullOrEmpty()){
        try {
            parsed = Color.parseColor(color)
        } catch (error: Exception) {
            // invalid color: keep the default black
        }
    }

    return parsed
}

/**
 * Each ui-mode check compares UiModeManager's current mode type against a different constant, so
 * at most one of them is true at a time.
 */
val Context.isPhone: Boolean
    get() {
        val uiModeManager = getSystemService(Context.UI_MODE_SERVICE) as android.app.UiModeManager
        return uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_NORMAL
    }
val Context.isCar: Boolean
    get() {
        val uiModeManager = getSystemService(Context.UI_MODE_SERVICE) as android.app.UiModeManager
        return uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_CAR
    }

val Context.isTV: Boolean
    get() {
        val uiModeManager = getSystemService(Context.UI_MODE_SERVICE) as android.app.UiModeManager
        return uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
    }

val Context.isWatch: Boolean
    get() {
        val uiModeManager = getSystemService(Context.UI_MODE_SERVICE) as android.app.UiModeManager
        return uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_WATCH
    }

val Context.isDesktop: Boolean
    get() {
        val uiModeManager = getSystemService(Context.UI_MODE_SERVICE) as android.app.UiModeManager
        return uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_DESK
    }

/**
 * Relies only on build model and manufacturer strings, compared case-insensitively, and ignores
 * the ui mode.
 */
val Context.isFireTv: Boolean
    get() = Build.MODEL.contains("AFT", true)
            && Build.MANUFACTURER.contains("Amazon", true)

val Context.deviceType: String
    get() {
        // Order decides ties: TV wins first so a Fire TV reports "TV", and the tablet resource
        // check runs before isPhone because tablets also report the normal ui mode.
        return if (this.isTV || this.isFireTv) {
            "TV"
        } else if (this.isDesktop) {
            "COMPUTER"
        } else if (this.isCar) {
            "CAR"
        } else if (this.isWatch) {
            "WATCH"
        } else if (this.isTablet()) {
            "PAD"
        } else if (this.isPhone) {
            "PHONE"
        } else {
            "UNKNOWN"
        }
    }


fun Context.plyPaywallString(id: Int): String {
    // Id 0 returns "" instead of reaching getString, which would throw for a missing resource.
    if (id == 0) return ""

    val res = resources
    val config = Configuration(res.configuration)
    // Forcing PLYManager.locale makes the string resolve in that locale whatever the app's current
    // locale is.
    config.setLocale(PLYManager.locale)
    val localizedContext = createConfigurationContext(config)
    return localizedContext.resources.getString(id)
}

/**
 * Same as plyPaywallString but uses the language from Fenteno.language.
 */
fun Context.plyString(id: Int): String {
    if (id == 0) return ""

    val res = resources
    val config = Configuration(res.configuration)
    config.setLocale(Fenteno.language)
    val localizedContext = createConfigurationContext(config)
    return localizedContext.resources.getString(id)
}

/**
 * Title and button keys go to the builder as given. The message prefers contentMessage and
 * otherwise resolves contentKey with plyString. The callback runs only from the positive button,
 * before dismissal; cancelling the dialog does not invoke it.
 */
fun Context.displayDialog(alert: PLYAlertMessage, function: (() -> Unit)? = null) {
    AlertDialog.Builder(this)
        .setTitle(alert.titleKey)
        .setMessage(alert.contentMessage ?: plyString(alert.contentKey))
        .setPositiveButton(alert.buttonKey) { dialogInterface, _ ->
            function?.invoke()
            dialogInterface.dismiss()
        }
        .setCancelable(true)
        .create()
        .show()
}

/**
 * Unwraps ContextWrapper base contexts until an Activity is found. A context that is neither an
 * Activity nor a wrapper ends the search with null.
 */
fun Context.getActivity(): Activity? {
    var context: Context? = this

    while (context != null) {
        if (context is Activity) {
            return context
        }
        context = if (context is ContextWrapper) {
            context.baseContext
        } else {
            return null
        }
    }

    return null
}
