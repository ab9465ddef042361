package com.library.revenew.network

import com.library.revenew.network.interceptors.ErrorInterceptor
import com.library.revenew.network.interceptors.HeadersInterceptor
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Thread-safe network client factory.
 *
 * Creates and manages network resources (OkHttpClient, Retrofit) with singleton pattern.
 * The configuration is only applied when an instance is first created.
 */
object NetworkClient {

    /**
     * Volatile lets the unlocked first read see a fully built instance published by another
     * thread.
     */
    @Volatile
    private var okHttpClient: OkHttpClient? = null

    @Volatile
    private var retrofit: Retrofit? = null

    /**
     * Gets or creates an OkHttpClient instance.
     *
     * Thread-safe singleton pattern. Client is created once and reused.
     *
     * @param config Network configuration
     * @return Configured OkHttpClient
     */
    fun getOkHttpClient(config: NetworkConfig = NetworkConfig()): OkHttpClient {
        // The config only matters on the first build. Later calls with a different config still
        // get the cached client until reset.
        return okHttpClient ?: synchronized(this) {
            okHttpClient ?: buildOkHttpClient(config).also { okHttpClient = it }
        }
    }

    /**
     * Gets or creates a Retrofit instance.
     *
     * Thread-safe singleton pattern. Instance is created once and reused.
     *
     * @param config Network configuration
     * @return Configured Retrofit instance
     */
    fun getRetrofit(config: NetworkConfig = NetworkConfig()): Retrofit {
        // buildRetrofit calls getOkHttpClient while this lock is held, which works because JVM
        // monitors are reentrant. If the client already exists, its timeouts and logging come from
        // the earlier config, while baseUrl comes from this one.
        return retrofit ?: synchronized(this) {
            retrofit ?: buildRetrofit(config).also { retrofit = it }
        }
    }

    /**
     * Creates an API service instance with the given service class.
     *
     * @param serviceClass The interface class to create
     * @param config Network configuration
     * @return Implemented service instance
     */
    fun <T> createApiService(serviceClass: Class<T>, config: NetworkConfig = NetworkConfig()): T {
        return getRetrofit(config).create(serviceClass)
    }

    /**
     * Resets all cached instances.
     */
    @Synchronized
    fun reset() {
        // Services created before this keep their old Retrofit. Only later calls build with a new
        // config.
        okHttpClient = null
        retrofit = null
    }

    /**
     * Builds the OkHttpClient with configured interceptors.
     */
    private fun buildOkHttpClient(config: NetworkConfig): OkHttpClient {
        return OkHttpClient.Builder()
            .connectTimeout(config.connectTimeout, TimeUnit.SECONDS)
            .readTimeout(config.readTimeout, TimeUnit.SECONDS)
            .writeTimeout(config.writeTimeout, TimeUnit.SECONDS)
            .apply {
                addInterceptor(HeadersInterceptor())
                addInterceptor(ErrorInterceptor())

                if (config.enableLogging) {
                    val loggingInterceptor = HttpLoggingInterceptor().apply {
                        level = HttpLoggingInterceptor.Level.BODY
                    }
                    // Because it is added last, the logger runs innermost. It logs the request as
                    // passed on by the two earlier interceptors and sees the response before they
                    // do.
                    addInterceptor(loggingInterceptor)
                }
            }
            .build()
    }

    /**
     * Builds the Retrofit instance.
     */
    private fun buildRetrofit(config: NetworkConfig): Retrofit {
        return Retrofit.Builder()
            .baseUrl(config.baseUrl)
            .client(getOkHttpClient(config))
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }
}
