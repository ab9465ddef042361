package com.misano.core.screen

/**
 * Maps screen names to their mapped names using a simple Map lookup.
 */
internal object ScreenMapper {
    // Resolves a screen name to its mapped name.
    // Looks up the screen name in the provided mappings, returns null if not found.
    fun resolve(screenName: String, mappings: Map<String, String>): String? {
        // Exact, case-sensitive key match; an unmapped name yields null, not the original name.
        return mappings[screenName]
    }
}
