/*
 * Stateless singleton factory that returns whatever ServiceProvider.provideDefaultDataMigration
 * builds; it makes no registry lookups.
 */
package com.unity3d.services.core.di

import DataMessage
import kotlin.jvm.internal.Lambda
import o1.c_2

internal object ServiceProviderInitializeLambda12 : Lambda<c_2<DataMessage>>(0), () -> c_2<DataMessage> {
    override fun invoke(): c_2<DataMessage> = 
        ServiceProvider.provideDefaultDataMigration()
}
