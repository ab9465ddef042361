/*
 * Exposes a Flutter method channel named "app_checker" that answers "getInstalledApps" with the
 * package name and display label of each installed non-system application. The engine calls
 * onAttachedToEngine first, which stores the application context and registers this object as the
 * handler. Calls then arrive in onMethodCall until onDetachedFromEngine unregisters it. Any
 * exception raised while querying the package manager goes back to Dart as an error instead of a
 * result.
 */
package com.example.app_checker

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class AppsCheckerAndroidPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
    private lateinit var channel: MethodChannel
    /**
     * Assigned only in onAttachedToEngine, so onMethodCall depends on attach having run before any
     * call arrives.
     */
    private lateinit var context: Context

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.applicationContext
        channel = MethodChannel(binding.binaryMessenger, "app_checker")
        channel.setMethodCallHandler(this)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        if (call.method == "getInstalledApps") {
            try {
                val packageManager = context.packageManager
                val installedApps = packageManager.getInstalledApplications(PackageManager.GET_META_DATA)
                    .filter { (it.flags and ApplicationInfo.FLAG_SYSTEM) == 0 } // Фильтруем системные приложения

                // Each app becomes a two-key map, so Dart receives a list of maps with the keys
                // "packageName" and "appName".
                val appsList = installedApps.map {
                    mapOf(
                        "packageName" to it.packageName,
                        "appName" to packageManager.getApplicationLabel(it).toString()
                    )
                }
                result.success(appsList)
            } catch (e: Exception) {
                // Error details are null; when the exception has no message, the text ends in
                // "null".
                result.error("ERROR", "Не удалось получить список приложений: ${e.message}", null)
            }
        } else {
            // Any method name other than "getInstalledApps" is answered as not implemented.
            result.notImplemented()
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // After this, calls on the channel no longer reach this instance.
        channel.setMethodCallHandler(null)
    }
}
