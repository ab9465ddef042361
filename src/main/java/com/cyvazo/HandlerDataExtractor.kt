/*
 * Fills in HandlerResultMapper's extract step by returning the provider's rendering settings.
 */
package com.cyvazo

internal class HandlerDataExtractor : HandlerResultMapper<HandlerData, RenderingSettingsProvider>() {
    override fun extract(handler: RenderingSettingsProvider) = handler.getRenderingSettings()
}
