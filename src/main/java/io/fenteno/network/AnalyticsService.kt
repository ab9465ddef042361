package io.fenteno.network

import com.jakewharton.retrofit2.converter.kotlinx.serialization.asConverterFactory
import io.fenteno.ext.Fenteno
import io.fenteno.managers.PLYManager
import okhttp3.Cache
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import java.io.File

internal class AnalyticsService(
    private val networkInterceptor: NetworkInterceptor,
    private val analyticsInterceptor: AnalyticsInterceptor
) {

    /**
     * Analytics responses use their own 50 MiB cache directory (50 * 1024 * 1024 = 52,428,800
     * bytes), separate from the API cache. Every rebuilt client reuses it, since calls still
     * running on the old client use it.
     */
    private val cache = Cache(File(PLYManager.context.cacheDir, "fenteno_analytics_cache"), 50 * 1024 * 1024)

    /**
     * Built at construction, so PLYManager.context and Fenteno.environment must be ready before
     * this service is created.
     */
    internal var retrofit: Retrofit = buildRetrofit()

    private fun buildRetrofit() = Retrofit.Builder()
        .client(provideOkHttpClient())
        .baseUrl(Fenteno.environment.trackingUrl)
        .addConverterFactory(
            PLYJsonProvider.json.asConverterFactory("application/json".toMediaType())
        )
        .build()

    private fun provideOkHttpClient(): OkHttpClient =
        OkHttpClient.Builder()
            .cache(cache)
            .eventListener(PLYHttpEventListener())
            .addInterceptor(networkInterceptor)
            .addInterceptor(analyticsInterceptor)
            .apply {
                addInterceptor(DebugInterceptor())
            }
            .addNetworkInterceptor(Interceptor { chain -> DebugDatadogInterceptor().intercept(chain) })
            .build()

    /**
     * Rebuilds the client and Retrofit so a changed environment tracking URL takes effect.
     */
    fun reset() {
        retrofit = buildRetrofit()
    }

}
