/*
 * Builds a UniversalRequestDataSource from the ProtoMessage registered as "universal_request.pb".
 * The name picks this message over the other ProtoMessages that sibling providers request under
 * different names.
 */
package com.unity3d.services.core.di

import com.unity3d.ads.core.data.datasource.UniversalRequestDataSource
import o1.ProtoMessage

internal class UniversalRequestDataSourceProvider(
    private val registry: ServicesRegistry,
) : Function0<UniversalRequestDataSource> {
    override fun invoke(): UniversalRequestDataSource {
        return ServiceProvider.provideUniversalRequestDataSource(
            registry.resolveService(
                ServiceKey(
                    named = "universal_request.pb",
                    type = ProtoMessage::class,
                )
            ) as ProtoMessage
        )
    }
}
