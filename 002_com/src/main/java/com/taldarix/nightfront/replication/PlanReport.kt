package com.taldarix.nightfront.replication

import com.taldarix.genetic.stats.GenerationStats
import com.taldarix.nightfront.model.ParetoEntry
import com.taldarix.nightfront.model.Schedule
import com.taldarix.nightfront.model.ScheduleSlot
import com.taldarix.nightfront.scheduler.GaSolveResult

/**
 * Renders a [GaSolveResult] to a deterministic, human-readable text report.
 *
 * Every `Double` is written as its IEEE-754 raw bit pattern (16 hex digits) followed by `/`
 * and its [Double.toString], so bit-level changes show up in a byte diff.
 *
 * [GaSolveResult.precomputeMillis] is measured wall time, so it appears only as a labeled
 * placeholder.
 */
object PlanReport {

    /** Names of the slot columns written by [encodeSlot], in order. */
    private val columnNames: Set<String> = setOf(
        "type", "target", "block", "startEpochSec", "durationSeconds",
        "numSubframes", "expectedSubframes", "altitudeDeg", "airmass", "seeingForecast",
        "transparencyForecast", "cloudCoverPct", "skyDarkness", "isAstronomicallyDark", "moonAltDeg",
        "moonIllumination",
    )

    /** A `Double` as its raw bit pattern (16 hex digits) then `/` and its `toString`. */
    fun encodeDouble(d: Double): String = "%016x/%s".format(d.toRawBits(), d.toString())

    /** Every [ScheduleSlot] field, `|`-separated; absent values are written as `-`. */
    fun encodeSlot(slot: ScheduleSlot): String =
        listOf(
            slot.type.name,
            slot.target.displayName,
            slot.block?.let { "${it.filterPlan.filter}@${it.filterPlan.exposureSeconds}s#${it.index}:${it.describe}" } ?: "-",
            slot.startEpochSec.toString(),
            slot.durationSeconds.toString(),
            slot.numSubframes.toString(),
            encodeDouble(slot.expectedSubframes),
            encodeDouble(slot.altitudeDeg),
            encodeDouble(slot.airmass),
            slot.seeingForecast?.toString() ?: "-",
            slot.transparencyForecast?.toString() ?: "-",
            slot.cloudCoverPct?.toString() ?: "-",
            encodeDouble(slot.skyDarkness),
            slot.isAstronomicallyDark.toString(),
            slot.moonAltDeg?.let(::encodeDouble) ?: "-",
            slot.moonIllumination?.let(::encodeDouble) ?: "-",
        ).joinToString("|")

    /** A [Schedule]'s fitness block: scalar score + its own objectives, then its slot rows;
     * [indent] prefixes every line. */
    fun StringBuilder.appendSolution(s: Schedule, indent: String) {
        // For example, 1.0 is written as 3ff0000000000000/1.0 and -0.0 as 8000000000000000/-0.0,
        // so a sign-only change still shows.
        appendLine("${indent}fitnessScore: ${encodeDouble(s.fitnessScore)}")
        // A null objectives list is written as the word null, which keeps it apart from an empty
        // list rendered as [].
        appendLine(
            "${indent}fitnessObjectives: ${
                s.fitnessObjectives?.joinToString(prefix = "[", postfix = "]", transform = { encodeDouble(it) }) ?: "null"
            }",
        )
        appendLine("${indent}slots: ${s.slots.size}")
        // Rows are numbered from 0 and sit two spaces past indent, so a front entry's slot rows
        // start four spaces in.
        s.slots.forEachIndexed { i, slot -> appendLine("$indent  $i ${encodeSlot(slot)}") }
    }

    /** One Pareto front entry: its objective values, then its schedule indented by two spaces. */
    fun StringBuilder.appendEntry(index: Int, entry: ParetoEntry) {
        appendLine(
            "entry $index: utilization=${encodeDouble(entry.utilization)} " +
                "quality=${encodeDouble(entry.quality)} " +
                "crowdingDistance=${encodeDouble(entry.crowdingDistance)}",
        )
        // The two-space indent keeps schedule lines apart from the entry header line.
        appendSolution(entry.schedule, "  ")
    }

    /** A labeled list of per-generation statistics, one line per generation. */
    private fun StringBuilder.appendStats(label: String, stats: List<GenerationStats>) {
        appendLine("$label: ${stats.size} generations")
        // Each line holds best, mean, median, worst and stdDev, in that order.
        stats.forEach { s ->
            appendLine(
                "  ${encodeDouble(s.best)} ${encodeDouble(s.mean)} ${encodeDouble(s.median)} " +
                    "${encodeDouble(s.worst)} ${encodeDouble(s.stdDev)}",
            )
        }
    }

    /** The [header] lines followed by the result's budget fields, generation statistics and
     * Pareto front. */
    fun formatResult(header: List<String>, result: GaSolveResult): String = buildString {
        header.forEach { appendLine(it) }
        appendLine("generationsCompleted: ${result.generationsCompleted}")
        appendLine("budgetBound: ${result.budgetBound}")
        appendLine("binCount: ${result.binCount}")
        // The measured value is never written, so identical inputs give byte-identical reports
        // across runs.
        appendLine("precomputeMillis: <millis> (measured; not a function of the inputs)")
        appendLine("maxAchievableBoost: ${encodeDouble(result.maxAchievableBoost)}")
        appendLine("feasibleWindowSec:")
        // Lines follow the map's own iteration order, so the report is only as deterministic as
        // that order.
        result.feasibleWindowSec.forEach { (target, sec) -> appendLine("  ${target.displayName}=$sec") }
        appendStats("utilizationStats", result.utilizationStats)
        appendStats("qualityStats", result.qualityStats)
        appendLine("front: ${result.paretoFront.size} entries")
        // Entry indices are 0-based positions in paretoFront order.
        result.paretoFront.forEachIndexed { i, entry -> appendEntry(i, entry) }
    }
}
