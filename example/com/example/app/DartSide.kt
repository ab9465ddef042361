package com.example.app

import android.app.Activity
import android.os.Looper
import io.flutter.embedding.engine.a_2
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.StandardMethodCodec
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Plays the Dart side of the app over the engine's messenger: sends method calls as Dart does,
 * waits for their replies, listens to event channels and answers the calls that plugins make back
 * to Dart. Activities that a plugin starts for a result are run, and their results handed back to
 * the app's activity, as the system would. Everything seen is reported to [out].
 */
class DartSide(private val activity: Activity, private val engine: a_2, private val out: (String) -> Unit) {
    private val codec = StandardMethodCodec.INSTANCE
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

    /** Sends a call and waits up to [timeoutMs] for its reply (null when none came). */
    fun call(channel: String, method: String, arguments: Any?, timeoutMs: Long = 15_000): Reply? {
        handle(channel)
        if (method == "listen") eventChannels += channel
        out("-> $channel $method $arguments")
        var reply: Reply? = null
        engine.dartMessenger.send(channel, codec.encodeMethodCall(MethodCall(method, arguments))) { bytes ->
            reply = when (bytes) {
                null -> Reply(notImplemented = true)
                else -> try {
                    Reply(value = codec.decodeEnvelope(bytes))
                } catch (e: StandardMethodCodec.FlutterException) {
                    Reply(errorCode = e.code, errorMessage = e.message)
                }
            }
        }
        val deadline = System.currentTimeMillis() + timeoutMs
        while (reply == null && System.currentTimeMillis() < deadline) {
            pump()
            Thread.sleep(5)
        }
        pump()
        out("<- $channel $method: ${reply ?: "no reply"}")
        return reply
    }

    /** Sends the calls of [lines], one `<channel> <method> <JSON arguments>` a line. */
    fun run(lines: List<String>) {
        for (line in lines.map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
            val parts = line.split(Regex("\\s+"), limit = 3)
            call(parts[0], parts[1], parts.getOrNull(2)?.let { fromJson(JSONArray("[$it]").get(0)) })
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

    /** Runs the main looper's due tasks and any activity started for a result. */
    fun pump() {
        shadowOf(Looper.getMainLooper()).idle()
        val started = shadowOf(activity).nextStartedActivityForResult ?: return
        val launched = Robolectric.buildActivity(Class.forName(started.intent.component!!.className).asSubclass(Activity::class.java), started.intent).setup().get()
        val result = shadowOf(launched)
        shadowOf(activity).receiveResult(started.intent, result.resultCode, result.resultIntent)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun fromJson(value: Any?): Any? = when (value) {
        JSONObject.NULL -> null
        is JSONObject -> value.keys().asSequence().associateWith { fromJson(value.get(it)) }.toMutableMap()
        is JSONArray -> (0 until value.length()).map { fromJson(value.get(it)) }
        else -> value
    }
}
