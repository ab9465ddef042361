/*
 * Picks how a paywall is shown from a config JSON value, parsed with Gson from its toString form.
 * Null input or any parse failure gives fullscreen Placement.
 */
package com.library.misano.config

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

object PaywallPresentationModeMapper {
    sealed class PaywallPresentationMode {
        data class Placement(val isFullScreen: Boolean) : PaywallPresentationMode()
        object DisplayMode : PaywallPresentationMode()
    }

    data class Root(
        val enabled: Boolean,
        val isFullScreen: Boolean
    )

    fun map(json: Any?): PaywallPresentationMode {
        if (json == null) {
            return PaywallPresentationMode.Placement(true)
        }

        return try {
            val gson = Gson()
            val type = object : TypeToken<Root>() {}.type
            val root: Root = gson.fromJson(json.toString(), type)

            // Absent booleans stay false, so "{}" gives Placement(false), while {"enabled":true}
            // gives DisplayMode whatever isFullScreen holds.
            if (root.enabled) {
                PaywallPresentationMode.DisplayMode
            } else {
                PaywallPresentationMode.Placement(root.isFullScreen)
            }
        } catch (e: Exception) {
            // If parsing fails, show placement with fullscreen as default
            PaywallPresentationMode.Placement(true)
        }
    }
}
