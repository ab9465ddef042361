/*
 * Abstracts a key-value remote config source: one asynchronous fetch-and-activate step reporting
 * success, then typed reads by key.
 */
package com.library.misano.config

interface ConfigProvider {
    fun fetchAndActivateConfig(onComplete: (Boolean) -> Unit)
    fun getLong(key: String): Long
    fun getInt(key: String): Int
    fun getDouble(key: String): Double
    fun getBoolean(key: String): Boolean
    fun getString(key: String): String
    fun getJson(key: String): Any?
}
