package com.taldarix.nightfront.scheduling

import com.taldarix.rng.LongRng
import com.taldarix.rng.SeededRng

/**
 * Per-[GaOperator] random streams. A non-null [source] supplies one seed per operator,
 * drawn in [GaOperator] order, so each operator gets its own reproducible stream; a null
 * [source] leaves every stream default-constructed.
 */
internal class RngSeedTable(source: LongRng?) {
   /**
    * Exactly one value per operator is drawn from source here, once. Repeated seedFor calls for an
    * operator therefore restart from the same seed.
    */
   private val seeds: LongArray? = source?.let { row ->
      LongArray(GaOperator.entries.size) { row.nextLong() }
   }

   /**
    * Random stream for [op]: seeded from its own slot when a source was supplied,
    * otherwise default-constructed.
    */
   fun seedFor(op: GaOperator): LongRng = seeds?.let { SeededRng(it[op.ordinal]) } ?: SeededRng()
}
