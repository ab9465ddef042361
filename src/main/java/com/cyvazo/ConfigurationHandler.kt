/*
 * Declares the settings the controller consults: getRecordingState supplies the per-session state
 * behind the reported status, and clear wipes settings during a reset. Most values are exposed
 * through holder, filter or binding objects.
 */
package com.cyvazo

import android.app.Activity
import androidx.fragment.app.Fragment
import com.cyvazo.android.configuration.model.RecordingState
import com.cyvazo.android.core.api.enumeration.Region
import com.cyvazo.android.core.video.annotation.RenderingMode

internal interface ConfigurationHandler {

    val keyValueTags: PreferenceHolder<String, String?>
    val userProperties: PreferenceHolder<String, String?>

    // region
    val regions: PreferenceHolder<Region, Region>

    val ignoredFragments: ClassFilter<Class<out Fragment>>
    val ignoredActivities: ClassFilter<Class<out Activity>>
    val screenSize: StateContainer<Any, Int>
    val videoDimensions: StateBinding<Int, Int, Int>
    val projectKey: String?

    /**
     * Where records and internal logs are uploaded.
     */
    val writerHost: String

    val limits: PreferenceHolder<Long, Long>

    // all listeners
    val listeners: MutableCollection<SessionListener>

    /**
     * SdkController calls this only with a non-null session id while storage is enabled, then maps
     * the result through toStatus.
     */
    fun getRecordingState(sessionId: String): RecordingState

    val renderingConfig: StateBinding<RenderingMode, String, CaptureMode>

    fun clear()
}
