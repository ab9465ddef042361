/*
 * Builds a WebviewConfigurationDataSource from the ProtoMessage registered as "webview_config.pb".
 * The name separates it from the "glinfo.pb" and "universal_request.pb" messages requested by
 * sibling providers.
 */
package com.unity3d.services.core.di

import com.unity3d.ads.core.data.datasource.WebviewConfigurationDataSource
import o1.ProtoMessage

internal class WebviewConfigurationDataSourceProvider(
    private val registry: ServicesRegistry,
) : Function0<WebviewConfigurationDataSource> {
    override fun invoke(): WebviewConfigurationDataSource {
        return ServiceProvider.provideWebviewConfigurationDataSource(
            registry.resolveService(
                ServiceKey(
                    named = "webview_config.pb",
                    type = ProtoMessage::class,
                )
            ) as ProtoMessage
        )
    }
}
