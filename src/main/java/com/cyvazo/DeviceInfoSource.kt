/*
 * Gives the app, device and SDK facts as strings, one getter each, so callers such as
 * InternalProps need no Android APIs; DeviceInfo answers with "" or "-" when a value is unknown.
 */
package com.cyvazo

/**
 * What the SDK tells the server about the app and the device.
 */
internal interface DeviceInfoSource {
    fun getAppVersionCode(): String
    fun getAppVersionName(): String
    fun getBuildType(): String
    fun getDeviceModel(): String
    fun getFrameworkName(): String
    fun getFrameworkPluginVersion(): String
    fun getFrameworkVersion(): String
    fun getLanguage(): String
    fun getOsReleaseVersion(): String
    fun getOsBuildVersion(): String
    fun getPackageName(): String
    fun getSdkPackageName(): String
    fun getSdkVersion(): String
    fun getTimeZoneId(): String
    fun getUniqueId(): String
    fun getUserAgent(): String
}
