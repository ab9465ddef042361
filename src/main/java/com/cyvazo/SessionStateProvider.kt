package com.cyvazo

import com.cyvazo.android.core.api.User
import com.cyvazo.android.core.api.model.Properties
import java.net.URL

/**
 * The user before the SDK is initialized: nothing is kept and the URL is empty.
 */
internal object SessionStateProvider {
    class Stub : ProjectInfo {
        override var identifier: String? = null
            set(value) {}
        override var name: String? = null
            set(value) {}
        override var email: String? = null
            set(value) {}
        override val url: URL?
            get() = null
        override val properties = Properties(Properties.Scope.INTERNAL_USER)
        override val listeners: MutableSet<User.Listener> = HashSet()
        override fun clear() {}
    }
}
