/*
 * Builds the Retrofit instance for API calls against Fenteno.environment.apiUrl, with a JSON
 * converter from PLYJsonProvider. Its OkHttp client has a disk cache, a 30-second connect timeout
 * and, in order, the network, analytics and two debug interceptors. reset rebuilds both the client
 * and Retrofit, picking up the current environment while keeping the same interceptor instances
 * and cache.
 */
package io.fenteno.network

import com.jakewharton.retrofit2.converter.kotlinx.serialization.asConverterFactory
import io.fenteno.ext.Fenteno
import io.fenteno.managers.PLYManager
import okhttp3.Cache
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import java.io.File
import java.util.concurrent.TimeUnit

internal class NetworkService(
    private val networkInterceptor: NetworkInterceptor,
    private val analyticsInterceptor: AnalyticsInterceptor
) {

    /**
     * Declared lateinit and created inside provideOkHttpClient, because the retrofit initializer
     * below builds the first client during construction.
     */
    private lateinit var cache: Cache

    var retrofit: Retrofit = buildRetrofit()

    private fun buildRetrofit() = Retrofit.Builder()
        .client(provideOkHttpClient())
        .baseUrl(Fenteno.environment.apiUrl)
        .addConverterFactory(
            PLYJsonProvider.json.asConverterFactory("application/json".toMediaType())
        )
        .build()

    private fun provideOkHttpClient(): OkHttpClient {
        // A 5 MiB cache object (5,242,880 bytes) is created on the first build and reused by every
        // rebuild, since calls still running on the old client use it.
        if (!::cache.isInitialized) {
            cache = Cache(File(PLYManager.context.cacheDir, "fenteno_http_cache"), 5 * 1024 * 1024)
        }
        return OkHttpClient.Builder()
            .cache(cache)
            .eventListener(PLYHttpEventListener())
            .addInterceptor(networkInterceptor)
            .addInterceptor(analyticsInterceptor)
            .connectTimeout(30L, TimeUnit.SECONDS)
            .apply {
                addInterceptor(DebugInterceptor())
                addInterceptor(DebugInterceptor().httpLoggingInterceptor())
            }
            .build()
    }

    fun reset() {
        // Callers that kept a reference to the previous Retrofit keep using the previous client.
        retrofit = buildRetrofit()
    }
}
