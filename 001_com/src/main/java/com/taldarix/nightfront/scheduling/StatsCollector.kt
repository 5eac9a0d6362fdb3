package com.taldarix.nightfront.scheduling

import com.taldarix.genetic.Individual
import com.taldarix.genetic.EvolutionListener
import com.taldarix.genetic.Population
import com.taldarix.genetic.stats.GenerationStats
import kotlin.math.sqrt

/**
 * Evaluates each genome by decoding it to a Schedule and writing both objectives negated,
 * and records per-generation statistics of each objective.
 */
class StatsCollector(
    private val decoder: GenomeDecoder,
    private val provider: FilterSelection,
) : EvolutionListener {
    private var generation = 0

    /** Session to decode against, read fresh at each [evaluate]. */
    private fun currentSchedule() = provider.session()

    private val selectionStats = mutableListOf<GenerationStats>()
    private val dwellStats = mutableListOf<GenerationStats>()

    fun getSelectionStats(): List<GenerationStats> = selectionStats

    fun getDwellStats(): List<GenerationStats> = dwellStats

    override fun evaluate(genome: Individual) {
        // The session is read again for every genome.
        val schedule = decoder.decodeGenome(genome, currentSchedule())
        // Objectives are stored negated.
        genome.setObjective(0, -provider.primaryObjective(schedule))
        genome.setObjective(1, -provider.secondaryObjective(schedule))
    }

    override fun reset(genome: Individual) {}

    override fun begin(state: Population) {}

    override fun collect(state: Population) {
        collectStats(state, 0, selectionStats)
        collectStats(state, 1, dwellStats)
        // Incremented after both lists are filled, so the first recorded generation is 0.
        generation++
    }

    private fun collectStats(state: Population, objectiveIndex: Int, out: MutableList<GenerationStats>) {
        // Objectives are stored negated; restore the raw values and skip non-finite ones.
        val scores = mutableListOf<Double>()
        for (individual in state.individuals()) {
            val raw = individual.objective(objectiveIndex)
            if (!raw.isFinite()) continue
            scores.add(-raw)
        }
        // A generation with no finite score adds no entry, so list position need not equal the
        // generation number, and the two lists can differ in length.
        if (scores.isEmpty()) return
        val max = scores.max()
        val min = scores.min()
        val avg = scores.average()
        // Population variance: divides by the count, not by the count minus one.
        val variance = scores.map { (it - avg) * (it - avg) }.average()
        val stdDev = sqrt(variance)
        out.add(GenerationStats(generation, max, min, avg, stdDev))
    }
}
