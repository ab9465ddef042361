/*
 * Pairs a host with the environment and region it serves.
 */
package com.cyvazo

import com.cyvazo.android.core.api.enumeration.Region

data class Server(
    val environment: Environment,
    val region: Region,
    val host: String
)
