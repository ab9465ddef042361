/*
 * Gives every view a smartlookId property whose setter refuses ids with a bad format.
 */
package com.cyvazo.android.core.api.extension

import android.view.View
import com.cyvazo.ApiLogger
import com.cyvazo.sdk.common.utils.extensions.getSmartlookId
import com.cyvazo.sdk.common.utils.extensions.setSmartlookId

/**
 * Must start with a letter, followed by up to 199 letters, digits, underscores, dots, hyphens or
 * commas, so 200 characters at most.
 */
private val smartlookIdRegex = Regex("^[a-zA-Z][a-zA-Z0-9_\\.\\-,]{0,199}\$")

var View.smartlookId: String?
    get() = getSmartlookId()
    set(value) {
        // Null skips the check and is passed on; an invalid id is only logged, and the previous id
        // stays in place.
        if (value != null && !smartlookIdRegex.matches(value)) {
            ApiLogger.logInvalidSmartlookIdFormat()
            return
        }
        setSmartlookId(value)
    }
