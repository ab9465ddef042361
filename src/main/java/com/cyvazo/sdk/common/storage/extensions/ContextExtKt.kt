@file:JvmName("ContextExtKt")

package com.cyvazo.sdk.common.storage.extensions

import android.content.Context
import java.io.File

/** Falls back to [Context.getFilesDir] when [Context.getNoBackupFilesDir] is not available. */
internal val Context.noBackupFilesDirCompat: File
    get() = noBackupFilesDir ?: filesDir
