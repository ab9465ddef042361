/*
 * Gathers one JSON object of tags from three sources: app and device strings from
 * DeviceInfoSource, flags and total memory from ConfigReader, and screen size from IDisplayUtil.
 */
package com.cyvazo

import org.json.JSONObject

/**
 * The tags written once at the head of an internal log file: app, device, system and display.
 */
internal class InternalProps(
    private val metadataUtil: DeviceInfoSource,
    private val systemStatsUtil: ConfigReader,
    private val displayUtil: IDisplayUtil
) {
    /**
     * Every value is read afresh on each call; rooted, emulator and totalMemory take
     * ConfigReader's isEnabled, isPaused and config.start as they stand.
     */
    fun toTagsJson(): JSONObject = JSONObject()
        .put("appVersionCode", metadataUtil.getAppVersionCode())
        .put("appVersionName", metadataUtil.getAppVersionName())
        .put("packageName", metadataUtil.getPackageName())
        .put("deviceModel", metadataUtil.getDeviceModel())
        .put("osVersion", metadataUtil.getOsReleaseVersion())
        .put("sdkVersion", metadataUtil.getSdkVersion())
        .put("rooted", systemStatsUtil.isEnabled)
        .put("emulator", systemStatsUtil.isPaused)
        .put("totalMemory", systemStatsUtil.config.start)
        .put("screenWidth", displayUtil.screenSize().width)
        .put("screenHeight", displayUtil.screenSize().height)
}
