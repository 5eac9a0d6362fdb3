/*
 * Scores each genome on two objectives and records per-generation statistics for both. evaluate
 * decodes an individual against the calculator's model and stores the negated projection and
 * smoothed scores as objectives 0 and 1, so lower objectives mean higher scores. collect turns
 * them back into scores and appends one entry to each series.
 */
package com.taldarix.nightfront.scheduler

import com.taldarix.genetic.EvolutionListener
import com.taldarix.genetic.Individual
import com.taldarix.genetic.Population
import com.taldarix.genetic.stats.GenerationStats
import com.taldarix.nightfront.model.ImagingSession
import kotlin.math.sqrt

class SampleRecorder(
    private val projector: ScheduleDecoder,
    private val calculator: ScoreCalculator,
) : EvolutionListener {

    val xSeries: MutableList<GenerationStats> = mutableListOf()
    val ySeries: MutableList<GenerationStats> = mutableListOf()

    private val currentModel: ImagingSession
        get() = calculator.model

    override fun evaluate(sink: Individual) {
        val decoded = projector.decodeGenome(sink, currentModel)
        // Negation means a score of 3.5 is stored as objective -3.5.
        sink.setObjective(0, -calculator.evaluateProjection(decoded))
        sink.setObjective(1, -calculator.evaluateSmoothed(decoded))
    }

    override fun reset(sink: Individual) { }

    override fun begin(batch: Population) { }

    private var count = 0

    override fun collect(batch: Population) {
        collectStats(batch, 0, xSeries)
        collectStats(batch, 1, ySeries)
        // Incremented after both series, so entries from one call share the same count; a
        // population with no finite values still advances it.
        count++
    }

    private fun collectStats(batch: Population, index: Int, list: MutableList<GenerationStats>) {
        // Only finite objective values are kept; NaN and infinities are skipped.
        val vals = batch.individuals().map { it.objective(index) }
            .filter {
                val abs = if (it >= 0) it else -it
                abs <= Double.MAX_VALUE
            }
            .map { -it }
        if (vals.isEmpty()) return
        val fitMax = vals.max()
        val fitMin = vals.min()
        val fitAvg = vals.average()
        // Divides by the number of values, so scores 1 and 3 give variance 1 and standard
        // deviation 1.
        val sqSum = vals.map { (it - fitAvg) * (it - fitAvg) }.average()
        val fitSd = sqrt(sqSum)
        list.add(GenerationStats(count, fitMax, fitMin, fitAvg, fitSd, GenerationStats.medianOf(vals)))
    }
}
