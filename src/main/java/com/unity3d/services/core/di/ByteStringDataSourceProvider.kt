/*
 * Builds a ByteStringDataSource whenever invoke runs. It resolves the ProtoMessage registered as
 * "glinfo.pb" and passes it to ServiceProvider.provideByteStringDataSource; the as cast throws if
 * the registry returns another type.
 */
package com.unity3d.services.core.di

import com.unity3d.ads.core.data.datasource.ByteStringDataSource
import o1.ProtoMessage

internal class ByteStringDataSourceProvider(
    private val registry: ServicesRegistry,
) : Function0<ByteStringDataSource> {
    override fun invoke(): ByteStringDataSource {
        return ServiceProvider.provideByteStringDataSource(
            registry.resolveService(
                ServiceKey(
                    named = "glinfo.pb",
                    type = ProtoMessage::class,
                )
            ) as ProtoMessage
        )
    }
}
