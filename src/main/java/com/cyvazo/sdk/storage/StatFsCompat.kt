/*
 * Reads a StatFs's available block count and block size; their product is the space available in
 * bytes.
 */
package com.cyvazo.sdk.storage

import android.os.StatFs

internal fun blockCountCompat(statFs: StatFs): Long = statFs.availableBlocksLong

internal fun blockSizeCompat(statFs: StatFs): Long = statFs.blockSizeLong
