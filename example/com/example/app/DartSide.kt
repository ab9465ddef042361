package com.example.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.StandardMethodCodec
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Plays the Dart side of the app over the engine's messenger: sends method calls as Dart does,
 * waits for their replies, listens to event channels and answers the calls that plugins make back
 * to Dart. It also plays the system for the app's screens: activities that a plugin starts are
 * created and shown on top of the app's activity ([app]), Back finishes the screen in front, and a
 * finished one is paused, stopped and destroyed, its result handed back to the one that asked for
 * it. Everything seen is reported to [out].
 */
class DartSide(app: ActivityController<out Activity>, private val engine: FlutterEngine, private val out: (String) -> Unit) {
    private val codec = StandardMethodCodec.INSTANCE
    /** The screens from the app's activity up to the one in front. */
    private val screens = mutableListOf(Screen(app, -1))

    /** A screen the system runs: its activity, the request code it was started for, whether one covers it. */
    private class Screen(val controller: ActivityController<out Activity>, val requestCode: Int, var covered: Boolean = false)
    private val eventChannels = mutableSetOf<String>()
    private val handledChannels = mutableSetOf<String>()

    /** What came back for one call: a value, an error, or not implemented. */
    data class Reply(val value: Any? = null, val errorCode: String? = null, val errorMessage: String? = null, val notImplemented: Boolean = false) {
        override fun toString() = when {
            notImplemented -> "not implemented"
            errorCode != null -> "error $errorCode: $errorMessage"
            else -> "$value"
        }
    }

    /** Events that event channels sent and calls that plugins made to Dart, in order. */
    val received = mutableListOf<String>()

    /**
     * Sends a call and waits up to [timeoutMs] for its reply (null when none came). A screen that the
     * call opens ends the wait, as the user then acts on it; a reply that comes later is printed then.
     */
    fun call(channel: String, method: String, arguments: Any?, timeoutMs: Long = 15_000): Reply? {
        handle(channel)
        if (method == "listen") eventChannels += channel
        out("-> $channel $method $arguments")
        var reply: Reply? = null
        var waiting = true
        engine.dartMessenger.send(channel, codec.encodeMethodCall(MethodCall(method, arguments))) { bytes ->
            reply = when (bytes) {
                null -> Reply(notImplemented = true)
                else -> try {
                    Reply(value = codec.decodeEnvelope(bytes))
                } catch (e: StandardMethodCodec.FlutterException) {
                    Reply(errorCode = e.code, errorMessage = e.message)
                }
            }
            if (!waiting) out("<- $channel $method: $reply")
        }
        val screensBefore = screens.size
        pumpWhile(timeoutMs) { reply == null && screens.size == screensBefore }
        pump()
        waiting = false
        if (reply != null || screens.size == screensBefore) out("<- $channel $method: ${reply ?: "no reply"}")
        return reply
    }

    /**
     * Runs the lines of a calls file: `<channel> <method> <JSON arguments>` sends a call, `back`
     * presses Back on the screen in front and `open <uri>` opens the app with a link.
     */
    fun run(lines: List<String>) {
        for (line in lines.map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
            val parts = line.split(Regex("\\s+"), limit = 3)
            when (parts[0]) {
                "back" -> back()
                "open" -> open(parts[1])
                else -> call(parts[0], parts[1], parts.getOrNull(2)?.let { fromJson(JSONArray("[$it]").get(0)) })
            }
        }
    }

    /** Presses Back on the screen in front, then lets what follows from it run. */
    fun back() {
        out("-> back")
        screens.last().controller.get().onBackPressed()
        pumpWhile(1_000) { true }
    }

    /**
     * Opens the app with [uri] as the system does for a VIEW intent to the app: its launcher
     * activity is started with the link on top of the screens, then shown.
     */
    fun open(uri: String) {
        out("-> open $uri")
        val context = screens.first().controller.get()
        val launcher = context.packageManager.getLaunchIntentForPackage(context.packageName)!!.component
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setComponent(launcher))
        pumpWhile(1_000) { true }
    }

    /** Pumps while [condition] holds, for [ms] at most. */
    private fun pumpWhile(ms: Long, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + ms
        while (condition() && System.currentTimeMillis() < deadline) {
            pump()
            Thread.sleep(5)
        }
    }

    private fun handle(channel: String) {
        if (!handledChannels.add(channel)) return
        engine.dartMessenger.setMessageHandler(channel) { bytes, reply ->
            val seen = if (channel in eventChannels) {
                if (bytes == null) "end of stream" else try {
                    "event ${codec.decodeEnvelope(bytes)}"
                } catch (e: StandardMethodCodec.FlutterException) {
                    "event error ${e.code}: ${e.message}"
                }
            } else {
                val call = codec.decodeMethodCall(bytes)
                "call ${call.method} ${call.arguments}"
            }
            received += "$channel $seen"
            out("<= $channel $seen")
            reply.reply(if (channel in eventChannels) null else codec.encodeSuccessEnvelope(null))
        }
    }

    /**
     * Runs the main looper's due tasks, then plays the system: an activity that was started is
     * created and shown over the one in front, which is paused, then stopped once it is covered; a
     * screen that finished is closed and the one below it comes back.
     */
    fun pump() {
        shadowOf(Looper.getMainLooper()).idle()
        val below = screens.last()
        shadowOf(below.controller.get()).nextStartedActivityForResult?.let { started ->
            below.controller.pause()
            val launched = Robolectric.buildActivity(Class.forName(started.intent.component!!.className).asSubclass(Activity::class.java), started.intent).setup()
            screens += Screen(launched, started.requestCode)
            if (!launched.get().isFinishing) {
                below.controller.stop()
                below.covered = true
                shown(launched.get())
            }
        }
        while (screens.size > 1 && screens.last().controller.get().isFinishing) {
            val closing = screens.removeAt(screens.size - 1)
            val back = screens.last()
            val activity = closing.controller.get()
            closing.controller.pause()
            if (back.covered) back.controller.restart()
            back.covered = false
            if (closing.requestCode >= 0) shadowOf(back.controller.get()).receiveResult(activity.intent, shadowOf(activity).resultCode, shadowOf(activity).resultIntent)
            back.controller.resume()
            closing.controller.stop().destroy()
            out("<= screen ${activity.javaClass.name} closed")
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Prints the screen's visible texts once its content has loaded: no spinner shows and the texts stay the same. */
    private fun shown(screen: Activity) {
        var texts = ""
        var steadySince = System.currentTimeMillis()
        val deadline = steadySince + 10_000
        while (!screen.isFinishing && System.currentTimeMillis() < deadline && System.currentTimeMillis() - steadySince < 300) {
            shadowOf(Looper.getMainLooper()).idle()
            val views = views(screen.window.decorView).filter { it.isShown }
            val now = views.filterIsInstance<TextView>().map { it.text.toString().replace('\n', ' ').trim() }.filter { it.isNotEmpty() }.joinToString(", ")
            if (now != texts || views.any { it is ProgressBar && it.isIndeterminate }) steadySince = System.currentTimeMillis()
            texts = now
            Thread.sleep(10)
        }
        out("<= screen ${screen.javaClass.name}: $texts")
    }

    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    private fun fromJson(value: Any?): Any? = when (value) {
        JSONObject.NULL -> null
        is JSONObject -> value.keys().asSequence().associateWith { fromJson(value.get(it)) }.toMutableMap()
        is JSONArray -> (0 until value.length()).map { fromJson(value.get(it)) }
        else -> value
    }
}
