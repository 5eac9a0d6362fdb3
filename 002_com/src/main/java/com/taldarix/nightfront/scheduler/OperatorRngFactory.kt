package com.taldarix.nightfront.scheduler

import com.taldarix.rng.LongRng
import com.taldarix.rng.SeededRng

/**
 * A per-[GeneticOperator] RNG. Given a master [rng] each operator's stream is
 * seeded from it; otherwise each gets a fresh default.
 */
internal class OperatorRngFactory(rng: LongRng?) {
    /**
     * Seeds are drawn once in enum order, so reordering GeneticOperator entries changes each
     * operator's stream.
     */
    private val seeds: LongArray? =
        rng?.let { LongArray(GeneticOperator.entries.size) { rng.nextLong() } }

    fun rngFor(operator: GeneticOperator): LongRng =
        seeds?.let { SeededRng(it[operator.ordinal]) } ?: SeededRng()
}
