package com.taldarix.nightfront.ninalog

/**
 * Tallies of anomalies found while parsing.
 *
 * @property unclosedByClass Counts of spans that never finished, keyed by class.
 * @property unclosedTotal Sum of [unclosedByClass].
 */
data class NinaParseStats(
    val duplicateEvents: Int = 0,
    val orphanFinishes: Int = 0,
    val unclosedByClass: Map<String, Int> = emptyMap(),
    val interruptedSpans: Int = 0,
    val failedSpans: Int = 0,
    val negativeDurations: Int = 0,
    val clockSetbacks: Int = 0,
    val unpairedSequenceLines: Int = 0,
) {
    /**
     * Recomputed on every access, so it always matches unclosedByClass. An empty map gives 0.
     */
    val unclosedTotal: Int get() = unclosedByClass.values.sum()
}
