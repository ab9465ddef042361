/*
 * Creates a Barrier with count, passes it to block, then waits for completion.
 */
package com.cyvazo.sdk.common.utils.extensions

import com.cyvazo.sdk.common.utils.Barrier

internal inline fun barrier(count: Int = 0, block: (Barrier) -> Unit) {
    Barrier(count)
        .also(block)
        .waitToComplete()
}
