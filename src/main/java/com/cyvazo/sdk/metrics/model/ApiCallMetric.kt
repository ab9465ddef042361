/*
 * Defines a closed set of metric kinds, one per public SDK call, each built on IntMetric with the
 * value 1 and MetricType.INCREMENT. The sealed base constructor turns a call name and a validity
 * flag into the metric name, so a call and its rejected form are recorded under separate names.
 * Calls that take the flag are classes built anew at each use. The rest are singleton objects that
 * always use the plain name. Property calls build their name from a value type and a property
 * scope given by the caller.
 */
package com.cyvazo.sdk.metrics.model

import com.cyvazo.sdk.metrics.annotation.MetricType
import com.cyvazo.sdk.metrics.model.base.IntMetric

/**
 * The metric name is the call name with "Invalid" appended only when isValidCall is false. For
 * example, Start(false) yields "startInvalid" and Start(true) yields "start". Every subtype passes
 * the fixed amount 1, so one instance stands for one call.
 */
internal sealed class ApiCallMetric(name: String, isValidCall: Boolean = true) :
    IntMetric(
        "$name${if (isValidCall) "" else "Invalid"}",
        1,
        MetricType.INCREMENT
    ) {

    // Smartlook

    class Start(isValidCall: Boolean) : ApiCallMetric("start", isValidCall)

    class Stop(isValidCall: Boolean) : ApiCallMetric("stop", isValidCall)

    /**
     * Objects rely on the default isValidCall = true, so their names never carry the "Invalid"
     * suffix and one shared instance serves every call.
     */
    object Reset : ApiCallMetric("reset")

    /**
     * A new instance is made per call so the caller picks the valid or invalid name;
     * TrackEvent(false) gives "trackEventInvalid".
     */
    class TrackEvent(isValidCall: Boolean) : ApiCallMetric("trackEvent", isValidCall)

    class TrackNavigationEnter(isValidCall: Boolean) :
        ApiCallMetric("trackNavigationEnter", isValidCall)

    class TrackNavigationExit(isValidCall: Boolean) :
        ApiCallMetric("trackNavigationExit", isValidCall)

    class TrackNetworkRequest(isValidCall: Boolean) :
        ApiCallMetric("trackNetworkRequest", isValidCall)

    /**
     * The getter is an object with the plain name, while its setter below is a class whose name
     * depends on the flag.
     */
    object GetProjectKeyPreference : ApiCallMetric("getProjectKeyPreference")

    class SetProjectKeyPreference(isValidCall: Boolean) :
        ApiCallMetric("setProjectKeyPreference", isValidCall)

    object GetFrameRatePreference : ApiCallMetric("getFrameRatePreference")

    object SetFrameRatePreference : ApiCallMetric("setFrameRatePreference")

    object GetRenderingModePreference : ApiCallMetric("getRenderingModePreference")

    object SetRenderingModePreference : ApiCallMetric("setRenderingModePreference")

    object EnableTrackingPreference : ApiCallMetric("enableTrackingPreference")

    object DisableTrackingPreference : ApiCallMetric("disableTrackingPreference")

    object IsTrackingEnabledPreference : ApiCallMetric("isTrackingEnabledStatePreference")

    object GetStatusState : ApiCallMetric("getStatusState")

    object GetProjectKeyState : ApiCallMetric("getProjectKeyState")

    object GetFrameRateState : ApiCallMetric("getFrameRateState")

    object GetRenderingModeState : ApiCallMetric("getRenderingModeState")

    object IsTrackingEnabledState : ApiCallMetric("isTrackingEnabledState")

    // Views

    object GetRecordingMask : ApiCallMetric("getRecordingMask")

    object SetRecordingMask : ApiCallMetric("setRecordingMask")

    object GetViewSensitivity : ApiCallMetric("getViewSensitivity")

    object SetViewSensitivity : ApiCallMetric("setViewSensitivity")

    object GetClassSensitivity : ApiCallMetric("getClassSensitivity")

    object SetClassSensitivity : ApiCallMetric("setClassSensitivity")

    // Session

    object GetSessionUrl : ApiCallMetric("getSessionUrl")

    object GetSessionUrlWithTimestamp : ApiCallMetric("getSessionUrlWithTimestamp")

    object AddSessionListener : ApiCallMetric("addSessionListener")

    object OpenNewSession : ApiCallMetric("openNewSession")

    // User

    object GetUserIdentifier : ApiCallMetric("getUserIdentifier")

    /**
     * User setters follow the flag pattern, so SetUserEmail(false) gives "setUserEmailInvalid",
     * while user getters, the listener and OpenNewUser are objects with plain names.
     */
    class SetUserIdentifier(isValidCall: Boolean) :
        ApiCallMetric("setUserIdentifier", isValidCall)

    object GetUserName : ApiCallMetric("getUserName")

    class SetUserName(isValidCall: Boolean) : ApiCallMetric("setUserName", isValidCall)

    object GetUserEmail : ApiCallMetric("getUserEmail")

    class SetUserEmail(isValidCall: Boolean) : ApiCallMetric("setUserEmail", isValidCall)

    object GetUserUrl : ApiCallMetric("getUserUrl")

    object AddUserListener : ApiCallMetric("addUserListener")

    object OpenNewUser : ApiCallMetric("openNewUser")

    // Preferences

    object SetRelayProxyHost : ApiCallMetric("setRelayProxyHost")

    object GetRelayProxyHost : ApiCallMetric("getRelayProxyHost")

    /**
     * These setters are objects, so unlike SetUserName they have no "Invalid" form and always
     * record "setRegion" or "setRelayProxyHost".
     */
    object SetRegion : ApiCallMetric("setRegion")

    object GetRegion : ApiCallMetric("getRegion")

    // Property

    /**
     * @param valueType e.g.: String, Int, Boolean, etc.
     * @param propertyType e.g.: "Session", "SessionOrUser", "User", etc.
     */
    class PutProperty(valueType: String, propertyType: String, isValidCall: Boolean) :
        ApiCallMetric("Put$valueType${propertyType}Property", isValidCall)

    /**
     * @param valueType e.g.: String, Int, Boolean, etc.
     * @param propertyType e.g.: "Session", "SessionOrUser", "User", etc.
     */
    class GetProperty(valueType: String, propertyType: String, isValidCall: Boolean) :
        ApiCallMetric("Get$valueType${propertyType}Property", isValidCall)

    /**
     * @param propertyType e.g.: "Session", "SessionOrUser", "User", etc.
     */
    class RemoveProperty(propertyType: String) :
        ApiCallMetric("Remove${propertyType}Property", true)

    /**
     * @param propertyType e.g.: "Session", "SessionOrUser", "User", etc.
     */
    class ClearProperties(propertyType: String) :
        ApiCallMetric("Clear${propertyType}Properties", true)

    // OkHttpSmartlookDelegate

    object OkHttpGetSmartlookInterceptors :
        ApiCallMetric("okHttpGetSmartlookInterceptors")

    /**
     * The OkHttp interceptor calls are objects with no invalid variant; the recorded name is the
     * literal string, such as "okHttpAddSmartlookInterceptor".
     */
    object OkHttpAddSmartlookInterceptor :
        ApiCallMetric("okHttpAddSmartlookInterceptor")

    /**
     * Removal is counted under its own name, separate from the add and get calls above.
     */
    object OkHttpRemoveSmartlookInterceptor :
        ApiCallMetric("okHttpRemoveSmartlookInterceptor")

}
