/*
 * Holds the numeric score that the scoring request returns.
 */
package com.misano.core.score

data class UserScoreResult(val score: Double)
