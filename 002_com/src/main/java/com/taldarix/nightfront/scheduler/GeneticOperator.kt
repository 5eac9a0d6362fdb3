package com.taldarix.nightfront.scheduler

/**
 * The stochastic operators of the scheduler; [OperatorRngFactory] hands each one
 * its own RNG.
 */
internal enum class GeneticOperator { GENE, SELECTION, CROSSOVER, MUTATOR }
