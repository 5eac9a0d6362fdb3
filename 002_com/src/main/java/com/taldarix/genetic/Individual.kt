package com.taldarix.genetic

import com.taldarix.rng.LongRng
import kotlin.math.max
import kotlin.math.min

/** Template of a real gene: values in [min]..[max]; a mutation redraws it with [mutationRate]. */
class UniformGene(val min: Double, val max: Double, val mutationRate: Double, val rng: LongRng)

/** A gene value handed to [GeneSequence.set]. */
sealed interface Gene {
    data class Numeric(val value: Double) : Gene
}

/** The real genes of one individual, one value per [UniformGene] template. */
class GeneSequence(val templates: List<UniformGene>) {
    private val values = DoubleArray(templates.size)

    fun length(): Int = values.size

    fun geneAt(index: Int): Double = values[index]

    fun set(index: Int, gene: Gene) {
        values[index] = when (gene) {
            is Gene.Numeric -> gene.value
        }
    }

    internal fun put(index: Int, value: Double) {
        values[index] = value
    }

    internal fun copy(): GeneSequence = GeneSequence(templates).also { values.copyInto(it.values) }
}

/**
 * One member of a population: a genome, [objectiveCount] objectives (minimised), and after ranking
 * its non-dominated rank and its crowding distance within that front ([score]).
 */
class Individual(internal val objectiveCount: Int) {
    private var genome: GeneSequence? = null
    internal var mutationRate = 1.0
    internal var crossoverRate = 1.0
    private var geneMin = Double.NEGATIVE_INFINITY
    private var geneMax = Double.POSITIVE_INFINITY
    private val objectives = DoubleArray(objectiveCount)
    internal var rank = 0
    internal var crowding = 0.0

    fun setGenome(sequence: GeneSequence) {
        genome = sequence
    }

    fun genotype(): GeneSequence? = genome

    fun setMutationRate(rate: Double) {
        mutationRate = rate
    }

    fun setCrossoverRate(rate: Double) {
        crossoverRate = rate
    }

    /** Narrows every gene's range to at least [value]. */
    fun setGeneMin(value: Double) {
        geneMin = value
    }

    /** Narrows every gene's range to at most [value]. */
    fun setGeneMax(value: Double) {
        geneMax = value
    }

    fun setObjective(index: Int, value: Double) {
        objectives[index] = value
    }

    fun objective(index: Int): Double = objectives[index]

    fun rank(): Int = rank

    /** Crowding distance within the individual's front: larger is more isolated. */
    fun score(): Double = crowding

    fun geneCount(): Int = genome?.length() ?: 0

    fun gene(index: Int): Double = genome!!.geneAt(index)

    /** A new individual with the same settings and gene templates, genes all zero. */
    fun newInstance(): Individual = copyWith(genome?.let { GeneSequence(it.templates) })

    fun randomize() {
        val g = genome ?: return
        for (i in 0 until g.length()) g.put(i, draw(g.templates[i]))
    }

    internal fun draw(template: UniformGene): Double {
        val lo = max(template.min, geneMin)
        val hi = min(template.max, geneMax)
        return lo + template.rng.nextDouble() * (hi - lo)
    }

    internal fun copy(): Individual = copyWith(genome?.copy())

    private fun copyWith(sequence: GeneSequence?): Individual =
        Individual(objectiveCount).also {
            it.genome = sequence
            it.mutationRate = mutationRate
            it.crossoverRate = crossoverRate
            it.geneMin = geneMin
            it.geneMax = geneMax
        }

    /** An unset (NaN) objective counts as the worst value. */
    internal fun worth(index: Int): Double = objectives[index].takeUnless { it.isNaN() } ?: Double.POSITIVE_INFINITY

    internal fun dominates(other: Individual): Boolean {
        var better = false
        for (k in 0 until objectiveCount) {
            if (worth(k) > other.worth(k)) return false
            if (worth(k) < other.worth(k)) better = true
        }
        return better
    }
}
