package com.taldarix.nightfront.scheduling

/**
 * Operators of the genetic algorithm; each gets its own random stream from [RngSeedTable].
 */
public enum class GaOperator {
   /**
    * Declaration order fixes which seed each operator draws, so reordering changes every stream.
    */
   GENE,
   SELECTION,
   CROSSOVER,
   MUTATOR
}
