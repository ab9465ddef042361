/*
 * Sorts a map of bucket thresholds into an ascending list and uses that list to place scores into
 * buckets, so assignBucket needs sortDistribution's output.
 */
package com.misano.core.score

object ScoreBucketAssigner {

    const val DEFAULT_BUCKET = "other"

    fun sortDistribution(distribution: Map<String, Double>): List<Pair<String, Double>> =
        distribution.entries
            .sortedBy { it.value }
            .map { (bucket, threshold) -> bucket to threshold }

    // Returns the first bucket whose upper threshold exceeds the score.
    fun assignBucket(score: Double, sortedDistribution: List<Pair<String, Double>>): String {
        if (sortedDistribution.isEmpty()) return DEFAULT_BUCKET
        // With low=0.3 and high=0.7, a score of 0.3 gives high because the test is strict, and 0.9
        // falls through to other.
        for ((bucket, threshold) in sortedDistribution) {
            if (score < threshold) return bucket
        }
        return DEFAULT_BUCKET
    }
}
