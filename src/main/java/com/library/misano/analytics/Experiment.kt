/*
 * Holds one experiment's id and the variant assigned to it.
 */
package com.library.misano.analytics

data class Experiment(
    val id: String,
    val variant: String
)
