package io.fenteno.network

import io.fenteno.ext.Fenteno
import io.fenteno.managers.PLYManager
import okhttp3.Cache
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import com.jakewharton.retrofit2.converter.kotlinx.serialization.asConverterFactory
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Holds one Retrofit instance that reset() rebuilds, creating a new OkHttp client each time that
 * shares one cache.
 */
internal class PaywallService(
    private val networkInterceptor: NetworkInterceptor,
    private val analyticsInterceptor: AnalyticsInterceptor
) {

    var retrofit: Retrofit
    private lateinit var cache: Cache

    init {
        retrofit = buildRetrofit()
    }

    private fun buildRetrofit(): Retrofit {
        return Retrofit.Builder()
            .client(provideOkHttpClient())
            .baseUrl(Fenteno.environment.paywallUrl)
            .addConverterFactory(PLYJsonProvider.json.asConverterFactory("application/json".toMediaType()))
            .build()
    }

    private fun provideOkHttpClient(): OkHttpClient {

        // Disk cache of 20 * 1024 * 1024 = 20,971,520 bytes in its own directory under the app's
        // cache directory (the API client has one open on fenteno_http_cache), reused by every rebuild.
        if (!::cache.isInitialized) {
            cache = Cache(
                File(PLYManager.context.cacheDir, "fenteno_paywall_cache"),
                (20 * 1024 * 1024).toLong()
            )
        }

        val builder = OkHttpClient.Builder()
            .cache(cache)
            .eventListener(PLYHttpEventListener())
            .addInterceptor(networkInterceptor)
            .addInterceptor(analyticsInterceptor)
            .connectTimeout(10L, TimeUnit.SECONDS)

        // OkHttp runs application interceptors in the order added, so this one sees the request
        // after networkInterceptor and analyticsInterceptor.
        builder.addInterceptor(DebugInterceptor())
        builder.addNetworkInterceptor(DebugInterceptor().httpLoggingInterceptor())

        // Network interceptors run only when a request reaches the network, not on cache hits.
        builder.addNetworkInterceptor {
            DebugDatadogInterceptor().intercept(it)
        }

        return builder.build()
    }

    /**
     * Rebuilding re-reads Fenteno.environment.paywallUrl, so a changed environment takes
     * effect.
     */
    fun reset() {
        retrofit = buildRetrofit()
    }

}
