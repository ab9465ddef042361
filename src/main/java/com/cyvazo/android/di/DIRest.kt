/*
 * Lazily creates one shared RestHandler, built on a new HttpClient, the first time it is used.
 */
package com.cyvazo.android.di

import com.cyvazo.RestHandler
import com.cyvazo.android.common.http.HttpClient

internal object DIRest {

    val restHandler: RestHandler by lazy {
        RestHandler(HttpClient())
    }

}
