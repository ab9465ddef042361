package com.cyvazo

import com.cyvazo.android.core.api.User
import com.cyvazo.android.core.api.model.Properties
import java.net.URL

internal interface ProjectInfo {

    val name: String

    var title: String

    var note: String

    val url: URL

    val properties: Properties

    val listeners: Set<User.Listener>

    /**
     * url is read-only here, so setUrl is this interface's only way to change it.
     */
    fun setUrl(urlString: String)

    fun clear()
}
