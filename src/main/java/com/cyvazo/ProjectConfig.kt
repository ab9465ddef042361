/*
 * Holds a URL and project key and round-trips them through JSON under the keys URL and
 * PROJECT_KEY.
 */
package com.cyvazo

import org.json.JSONObject

class ProjectConfig(
        val url: String,
        val projectKey: String
) {
    companion object ProjectConfigFactory {
        private const val URL = "URL"
        private const val PROJECT_KEY = "PROJECT_KEY"

        /**
         * getString throws JSONException if either key is absent.
         */
        fun fromJson(jsonObject: JSONObject) = ProjectConfig(
                url = jsonObject.getString(URL),
                projectKey = jsonObject.getString(PROJECT_KEY)
        )
    }

    fun toJson() = JSONObject()
            .put(URL, url)
            .put(PROJECT_KEY, projectKey)
}
