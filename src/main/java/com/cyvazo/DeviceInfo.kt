/*
 * Answers the SDK's questions about the app, device, OS, locale and framework bridge as plain
 * strings. The package info and locale come from the application that ApplicationHolder returns,
 * and each is looked up only on first use and then kept. A value that cannot be found becomes an
 * empty string, or "-" for the framework fields.
 */
package com.cyvazo

import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import java.util.Locale
import java.util.TimeZone

internal object DeviceInfo : DeviceInfoSource {

    override fun getAppVersionCode(): String {
        // Empty when the package lookup failed.
        return packageInfo?.versionCode?.toString().orEmpty()
    }

    override fun getAppVersionName(): String {
        return packageInfo?.versionName.orEmpty()
    }

    override fun getBuildType(): String {
        return "release"
    }

    override fun getDeviceModel(): String {
        return "${Build.MANUFACTURER} ${Build.MODEL}"
    }

    override fun getFrameworkName(): String {
        // "-" while BridgeInfoRegistry holds no framework info; the same holds for the two methods
        // below.
        return BridgeInfoRegistry.frameworkInfo?.framework ?: "-"
    }

    override fun getFrameworkPluginVersion(): String {
        return BridgeInfoRegistry.frameworkInfo?.frameworkPluginVersion ?: "-"
    }

    override fun getFrameworkVersion(): String {
        return BridgeInfoRegistry.frameworkInfo?.frameworkVersion ?: "-"
    }

    override fun getLanguage(): String {
        return locale.language
    }

    override fun getOsReleaseVersion(): String {
        return Build.VERSION.RELEASE
    }

    // Takes the name of the VERSION_CODES field at the index of the current SDK level
    override fun getOsBuildVersion(): String {
        return "${Build.VERSION_CODES::class.java.fields[sdkInt].name} $sdkInt"
    }

    override fun getPackageName(): String {
        return ApplicationHolder.getApplication().packageName
    }

    override fun getSdkPackageName(): String {
        return "com.cyvazo.android"
    }

    override fun getSdkVersion(): String {
        return "2.3.20"
    }

    override fun getTimeZoneId(): String {
        return TimeZone.getDefault().id
    }

    override fun getUniqueId(): String {
        // The id is read anew on each call, so a new visitor's id shows up here at once.
        return DeviceIdentifier.create(ServiceLocator.eventBuffer).getId()
    }

    override fun getUserAgent(): String {
        // Empty when the http.agent system property is not set.
        return System.getProperty("http.agent").orEmpty()
    }

    private val packageInfoLazy = lazy {
        // The first access needs the application to be set already. A NameNotFoundException caches
        // null, so the version getters return empty strings from then on.
        try {
            ApplicationHolder.getApplication().getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA)
        } catch (exception: PackageManager.NameNotFoundException) {
            null
        }
    }

    private val packageInfo: PackageInfo?
        get() = packageInfoLazy.value

    private val localeLazy = lazy {
        // Takes the first locale of the configuration once, so a later change of language is not
        // seen.
        ApplicationHolder.getApplication().resources.configuration.locales.get(0)
    }
    private val locale: Locale
        get() = localeLazy.value

    val sdkInt: Int
        get() = Build.VERSION.SDK_INT
}
