package com.taldarix.nightfront.baseline

import com.taldarix.genetic.stats.GenerationStats
import com.taldarix.nightfront.model.ParetoEntry
import com.taldarix.nightfront.model.Schedule
import com.taldarix.nightfront.model.ScheduleSlot
import com.taldarix.nightfront.scheduling.GaSolveResult

/**
 * Formats the driver's bookkeeping lines and the GA's returned result into a single deterministic
 * text report. The measured precompute time is written as a placeholder, since it is not a function
 * of the inputs.
 */
object ReportFormatter {

    /** Column names of a slot row, in [formatSlotRow] order. */
    private val slotColumns = setOf(
        "type",
        "target",
        "block",
        "startEpochSec",
        "durationSeconds",
        "numSubframes",
        "expectedSubframes",
        "altitudeDeg",
        "airmass",
        "seeingForecast",
        "transparencyForecast",
        "cloudCoverPct",
        "skyDarkness",
        "isAstronomicallyDark",
    )

    /** `{double}` = the bit-exact hex first, then `/` and the Kotlin decimal repr. */
    fun formatDouble(value: Double): String =
        "%016x/%s".format(value.toRawBits(), value.toString())

    /** One slot as a pipe-delimited row, no header. */
    fun formatSlotRow(slot: ScheduleSlot): String =
        listOf(
            slot.type.name,
            slot.target.displayName,
            slot.block?.let { "${it.target.dso}@${it.target.exposureSec}s#${it.index}:${it.id}" } ?: "-",
            slot.startEpochSec.toString(),
            slot.durationSeconds.toString(),
            slot.numSubframes.toString(),
            formatDouble(slot.expectedSubframes),
            formatDouble(slot.altitudeDeg),
            formatDouble(slot.airmass),
            slot.seeingForecast.toString(),
            slot.transparencyForecast.toString(),
            slot.cloudCoverPct.toString(),
            formatDouble(slot.skyDarkness),
            slot.isAstronomicallyDark.toString(),
        ).joinToString("|")

    /**
     * The full deterministic report: the driver lines, the solve statistics and every Pareto front
     * entry. Doubles are written bit-exact.
     */
    fun formatPlanReport(
        driverLines: List<String>,
        result: GaSolveResult,
    ): String = buildString {
        for (line in driverLines) {
            appendLine(line)
        }
        appendLine("generationsCompleted: ${result.generationsCompleted}")
        appendLine("budgetBound: ${result.isBudgetBound}")
        appendLine("binCount: ${result.binCount}")
        // A fixed placeholder is written instead of the measured time, so two runs on the same
        // inputs give byte-identical reports.
        appendLine("precomputeMillis: <millis> (measured; not a function of the inputs)")
        appendLine("maxAchievableBoost: ${formatDouble(result.maxAchievableBoost)}")
        appendLine("feasibleWindowSec:")
        // Entries follow the map's own iteration order, so the report is only repeatable if that
        // order is.
        result.feasibleWindowSec.forEach { (target, seconds) ->
            appendLine("  ${target.displayName}=$seconds")
        }
        appendGenerationStats("utilizationStats", result.utilizationStats)
        appendGenerationStats("qualityStats", result.qualityStats)
        // The entry count comes before the entries, so a reader can check that every entry is
        // present.
        appendLine("front: ${result.paretoFront.size} entries")
        result.paretoFront.forEachIndexed { i, entry ->
            appendFrontEntry(i, entry)
        }
    }

    private fun StringBuilder.appendGenerationStats(label: String, stats: List<GenerationStats>) {
        // Each generation line holds five doubles: utilization, quality, fitnessScore,
        // crowdingDistance, diversity. Each is in hex/decimal form, e.g. 1.0 is
        // 3ff0000000000000/1.0.
        appendLine("$label: ${stats.size} generations")
        for (g in stats) {
            appendLine(
                "  ${formatDouble(g.utilization)} ${formatDouble(g.quality)}" +
                    " ${formatDouble(g.fitnessScore)} ${formatDouble(g.crowdingDistance)}" +
                    " ${formatDouble(g.diversity)}",
            )
        }
    }

    /** One front entry, fitness bit-exact hex with the Kotlin decimal after `/`. */
    fun StringBuilder.appendFrontEntry(index: Int, entry: ParetoEntry) {
        // The index is the entry's position in paretoFront, counting from 0.
        appendLine(
            "entry $index: utilization=${formatDouble(entry.utilization)}" +
                " quality=${formatDouble(entry.quality)}" +
                " crowdingDistance=${formatDouble(entry.crowdingDistance)}",
        )
        appendEvaluation(entry.schedule, prefix = "  ")
    }

    /** A schedule's fitness and slots, each line starting with [prefix]. */
    fun StringBuilder.appendEvaluation(schedule: Schedule, prefix: String) {
        appendLine("${prefix}fitnessScore: ${formatDouble(schedule.fitnessScore)}")
        // Null objectives print as null, which stays distinct from an empty list printed as [].
        val obj = schedule.fitnessObjectives?.joinToString(prefix = "[", postfix = "]") { formatDouble(it) } ?: "null"
        appendLine("${prefix}fitnessObjectives: $obj")
        appendLine("${prefix}slots: ${schedule.slots.size}")
        // Slot rows sit two spaces deeper than prefix and are numbered from 0. Under a front entry
        // they start four spaces in.
        schedule.slots.forEachIndexed { i, slot -> appendLine("$prefix  $i ${formatSlotRow(slot)}") }
    }
}
