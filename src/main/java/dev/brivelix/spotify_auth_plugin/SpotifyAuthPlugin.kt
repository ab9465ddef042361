/*
 * Runs the Spotify authorization code login on behalf of Dart callers and turns the returned code
 * into an access token through a caller-given backend URL. An "authorize" call stores its Flutter
 * Result and the swap URL, then opens the SDK login activity. onActivityResult either fails the
 * flow or hands the code to a background thread that does the HTTP POST. That thread posts its
 * outcome to the main looper, where finishWith or finishWithError replies to the stored Result and
 * clears the shared state. An Activity must be bound first, because both launching the login and
 * receiving its result depend on the binding.
 */
package dev.brivelix.spotify_auth_plugin

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.spotify.sdk.android.auth.AuthorizationClient
import com.spotify.sdk.android.auth.AuthorizationRequest
import com.spotify.sdk.android.auth.AuthorizationResponse
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

/**
 * Bridges the Flutter `spotify_auth_plugin` method channel to the Spotify
 * Android auth SDK's authorization code flow: here we pass the client id,
 * redirect URI and the backend token-swap URL, receive the authorization code
 * from the SDK and POST it to the backend token-swap endpoint, returning
 * `{ accessToken, expiresAtMs }`.
 */
class SpotifyAuthPlugin :
    FlutterPlugin,
    MethodCallHandler,
    ActivityAware,
    PluginRegistry.ActivityResultListener {

    private lateinit var channel: MethodChannel
    private var activity: Activity? = null
    private var activityBinding: ActivityPluginBinding? = null

    /**
     * Non-null only while a flow is running. authorize uses it to reject a second concurrent call,
     * and cleanup clears it after the reply.
     */
    private var pendingResult: Result? = null
    /**
     * Kept as a field because onActivityResult never sees the original call arguments. It is read
     * once the login activity returns.
     */
    private var tokenSwapUrl: String? = null

    /**
     * Background work posts its replies here, so the Flutter Result is completed from the main
     * thread rather than from the swap thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // The channel name must equal the one the Dart side uses, or no calls arrive.
        channel = MethodChannel(binding.binaryMessenger, "spotify_auth_plugin")
        channel.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    /**
     * Only "authorize" is handled. Any other method name gets notImplemented.
     */
    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "authorize" -> authorize(call, result)
            else -> result.notImplemented()
        }
    }

    /**
     * Checks run in order: Activity bound, no flow running, then required arguments. Each failure
     * replies at once and leaves the stored state untouched.
     */
    private fun authorize(call: MethodCall, result: Result) {
        val activity = this.activity
        if (activity == null) {
            result.error(
                "no_activity",
                "Plugin is not attached to an Activity.",
                null,
            )
            return
        }
        if (pendingResult != null) {
            result.error(
                "in_progress",
                "An authorization flow is already in progress.",
                null,
            )
            return
        }

        val clientId = call.argument<String>("clientId")
        val redirectUri = call.argument<String>("redirectUri")
        val swapUrl = call.argument<String>("tokenSwapUrl")
        // A missing scopes argument becomes an empty list, so the request carries no scopes.
        val scopes = call.argument<List<String>>("scopes") ?: emptyList()

        if (clientId == null || redirectUri == null || swapUrl == null) {
            result.error(
                "invalid_arguments",
                "clientId, redirectUri and tokenSwapUrl are required.",
                null,
            )
            return
        }

        // Stored before the login opens, so onActivityResult has a Result to complete.
        pendingResult = result
        tokenSwapUrl = swapUrl

        val request = AuthorizationRequest.Builder(
            clientId,
            AuthorizationResponse.Type.CODE,
            redirectUri,
        )
            .setScopes(scopes.toTypedArray())
            .build()

        // Open the SDK's login activity; the result arrives in onActivityResult.
        AuthorizationClient.openLoginActivity(activity, REQUEST_CODE, request)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // Returning false for other request codes lets other result listeners handle them.
        if (requestCode != REQUEST_CODE) return false

        val response = AuthorizationClient.getResponse(resultCode, data)
        when (response.type) {
            AuthorizationResponse.Type.CODE -> swapCodeForToken(response.code)
            AuthorizationResponse.Type.ERROR -> {
                val description = response.error ?: "Spotify authorization failed."
                // A plain substring test decides the code. For example, "User cancelled" maps to
                // "canceled", while "invalid_client" maps to "failed".
                val denied = description.contains("cancel", ignoreCase = true) ||
                    description.contains("denied", ignoreCase = true)
                finishWithError(
                    code = if (denied) "canceled" else "failed",
                    message = description,
                )
            }
            else -> finishWithError(
                code = "canceled",
                message = "Authorization was cancelled.",
            )
        }
        return true
    }

    /**
     * POSTs the authorization [code] to the backend token-swap endpoint and
     * completes the pending Flutter result with `{ accessToken, expiresAtMs }`.
     * Runs off the main thread; posts the result back on the main thread.
     */
    private fun swapCodeForToken(code: String?) {
        // Copied into a local so the null check and the thread both see the same value.
        val swapUrl = tokenSwapUrl
        if (code.isNullOrEmpty() || swapUrl == null) {
            finishWithError(
                code = "failed",
                message = "Missing authorization code or swap URL.",
            )
            return
        }

        // The network call runs on its own thread because Android forbids network I/O on the main
        // thread.
        Thread {
            var connection: HttpURLConnection? = null
            try {
                // Form-encodes the code, so characters such as "+" or "/" arrive percent-escaped.
                val encodedCode = URLEncoder.encode(code, "UTF-8")
                val body = "code=$encodedCode"
                val url = URL(swapUrl)
                connection = (url.openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    doOutput = true
                    // Redirects are not followed, so a 3xx reply counts as a non-2xx status and is
                    // reported as a failure.
                    instanceFollowRedirects = false
                    connectTimeout = 30_000
                    readTimeout = 30_000
                    setRequestProperty(
                        "Content-Type",
                        "application/x-www-form-urlencoded",
                    )
                    setRequestProperty("Accept", "application/json")
                }

                connection.outputStream.use { stream ->
                    stream.write(body.toByteArray(Charsets.UTF_8))
                }

                val status = connection.responseCode
                // errorStream may be null, which is why the read below falls back to an empty
                // string.
                val stream = if (status in 200..299) {
                    connection.inputStream
                } else {
                    connection.errorStream
                }
                val responseText = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""

                if (status !in 200..299) {
                    // Collapses all whitespace runs, trims, and keeps 120 characters. For example,
                    // a multi-line HTML error page becomes one short line in the error message.
                    val snippet = responseText
                        .replace(Regex("\\s+"), " ")
                        .trim()
                        .take(120)
                    postError(
                        code = "failed",
                        message = "Token swap failed ($status)" +
                            if (snippet.isNotEmpty()) ": $snippet" else "",
                    )
                    return@Thread
                }

                // A body that is not JSON throws here and is reported through the catch block.
                val json = JSONObject(responseText)
                val accessToken = json.optString("access_token", "")
                if (accessToken.isEmpty()) {
                    postError(code = "failed", message = "Swap response has no access_token.")
                    return@Thread
                }

                // expires_in is treated as seconds. For example, 3600 gives now + 3,600,000 ms. A
                // value that is missing or zero or less leaves expiresAtMs out of the payload.
                val expiresIn = json.optLong("expires_in", 0L)
                val payload = HashMap<String, Any>()
                payload["accessToken"] = accessToken
                if (expiresIn > 0) {
                    payload["expiresAtMs"] =
                        System.currentTimeMillis() + expiresIn * 1000
                }
                postSuccess(payload)
            } catch (e: Exception) {
                postError(code = "failed", message = e.message ?: "Token swap error.")
            } finally {
                // Runs on every path, including the early returns for non-2xx status and missing
                // token.
                connection?.disconnect()
            }
        }.start()
    }

    private fun postSuccess(payload: Map<String, Any?>) {
        runOnUi {
            finishWith(payload)
        }
    }

    private fun postError(code: String, message: String) {
        runOnUi {
            finishWithError(code = code, message = message)
        }
    }

    private fun runOnUi(block: () -> Unit) {
        mainHandler.post { block() }
    }

    private fun finishWith(payload: Map<String, Any?>) {
        // If no flow is pending, the reply is skipped but cleanup still runs.
        pendingResult?.success(payload)
        cleanup()
    }

    private fun finishWithError(code: String, message: String) {
        // Same pattern as finishWith: reply if a Result is stored, then always clear state.
        pendingResult?.error(code, message, null)
        cleanup()
    }

    private fun cleanup() {
        pendingResult = null
        tokenSwapUrl = null
    }

    // --- ActivityAware ---

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        bindActivity(binding)
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        bindActivity(binding)
    }

    override fun onDetachedFromActivityForConfigChanges() {
        // pendingResult is kept here, unlike in onDetachedFromActivity. A flow started before a
        // configuration change can then still finish after reattaching rebinds the listener.
        unbindActivity()
    }

    override fun onDetachedFromActivity() {
        unbindActivity()
        // A full detach ends any running flow as canceled, so the Dart caller is not left waiting.
        if (pendingResult != null) {
            finishWithError(code = "canceled", message = "Activity was detached.")
        }
    }

    private fun bindActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
        activityBinding = binding
        // This registration is what routes onActivityResult to this plugin.
        binding.addActivityResultListener(this)
    }

    private fun unbindActivity() {
        // The listener is removed through the stored binding, so this must happen before the field
        // is nulled.
        activityBinding?.removeActivityResultListener(this)
        activityBinding = null
        activity = null
    }

    private companion object {
        /**
         * The same constant is passed to openLoginActivity and checked in onActivityResult to
         * recognise this plugin's result.
         */
        const val REQUEST_CODE = 22273
    }
}
