/*
 * Adds device-description headers to each outgoing request and then sends it on. Device ID, OS
 * name and version, manufacturer and model come from PLYStorage, and the device type comes from
 * the app context. After those, one header is added for each integration attribute whose key has a
 * header name.
 */
package io.fenteno.network

import io.fenteno.common.deviceType
import io.fenteno.ext.PLYLogger
import io.fenteno.managers.PLYIntegrationManager
import io.fenteno.managers.PLYManager
import io.fenteno.storage.PLYStorage
import okhttp3.Interceptor
import okhttp3.Response
import java.io.IOException

internal class AnalyticsInterceptor(
    private val storage: PLYStorage,
) : Interceptor{

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val builder = request.newBuilder()
        try {
            with(builder) {
                addHeader("X-DEVICE-ID", storage.getDeviceId())
                addHeader("X-DEVICE-TYPE", PLYManager.context.deviceType)
                addHeader("X-DEVICE-OS-NAME", storage.deviceOsName)
                addHeader("X-DEVICE-OS-VERSION", storage.deviceVersion)
                addHeader("X-DEVICE-MANUFACTURER", storage.deviceManufacturer)
                addHeader("X-DEVICE-MODEL", storage.deviceModel)

                // Attributes whose key has a null header are skipped. addHeader appends, so a name
                // already on the request gains a second value.
                PLYIntegrationManager.getAttributes().forEach {
                    it.key.header?.let { header ->
                        addHeader(header, it.value)
                    }
                }
            }
        } catch (e: Throwable) {
            // A failure part-way is only logged: headers added before it stay on the builder, and
            // the request is still sent.
            PLYLogger.e("Error adding headers", e)
        }

        val request_ = builder.build()

        request_.headers.forEach { }

        val response: Response = chain.proceed(request_)

        return response
    }
}
