package com.cyvazo

/**
 * Adds rendering settings to the project key contract.
 */
interface RenderingSettingsProvider : ProjectKeyProvider {

    fun getRenderingSettings(): HandlerData

}
