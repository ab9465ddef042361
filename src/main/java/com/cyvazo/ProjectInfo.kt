/*
 * Describes a holder of nullable, editable identity text, read-only configuration and a mutable
 * set of user listeners.
 */
package com.cyvazo

import com.cyvazo.android.core.api.User
import com.cyvazo.android.core.api.model.Properties
import java.net.URL

internal interface ProjectInfo {

    var name: String?

    var identifier: String?

    var email: String?

    val url: URL?

    val properties: Properties

    val listeners: MutableSet<User.Listener>

    fun clear()
}
