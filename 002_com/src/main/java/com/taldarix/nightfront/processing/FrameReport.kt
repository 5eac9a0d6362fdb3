/*
 * Turns frame verdicts and measurements into report content: gaps between persisted and emitted
 * counts, per-cell outcome tallies, stage labels, breach text and the formatted cells of the
 * measurement grid. Cells are keyed by the pair of group and filter throughout. formatNumber is
 * shared by the breach text and the grid cells.
 */
package com.taldarix.nightfront.processing

/** Group and filter cells whose persisted count differs from the number of emitted verdicts. */
fun diffCounts(
    persisted: Map<Pair<String, String>, Int>,
    emitted: List<FrameVerdict>
): List<FrameLedgerGap> {
    val emittedCounts = emitted.groupingBy { it.group to it.filter }.eachCount()
    // The union of both key sets means a cell that appears on only one side is still compared,
    // with 0 standing in for the side that lacks it; for example, 3 persisted and none emitted
    // gives a gap of 3 against 0.
    val cells = persisted.keys + emittedCounts.keys
    return cells.mapNotNull { cell ->
        val p = persisted[cell] ?: 0
        val e = emittedCounts[cell] ?: 0
        // Cells whose counts agree are dropped, so an empty list means the two sides match.
        if (p == e) null else FrameLedgerGap(cell.first, cell.second, p, e)
    }
}

/** Per group and filter, verdicts counted by outcome; rows with an unrecognized outcome id count as missing. */
fun summarize(verdicts: List<FrameVerdict>): List<LedgerTally> =
    verdicts.groupBy { it.group to it.filter }.map { (cell, rows) ->
        val graded = rows.filter { row -> ProcessingOutcome.entries.any { it.id == row.outcome } }
        // parseOutcome is only applied to rows whose outcome id is known; for example, 5 rows of
        // which 4 have known ids gives an unrecognized count of 1.
        LedgerTally(
            group = cell.first,
            filter = cell.second,
            integrated = graded.count { it.parseOutcome() == ProcessingOutcome.INTEGRATED },
            integratedUnconfirmed = graded.count { it.parseOutcome() == ProcessingOutcome.INTEGRATED_UNCONFIRMED },
            rejected = graded.count { it.parseOutcome() == ProcessingOutcome.REJECTED },
            failed = graded.count { it.parseOutcome() == ProcessingOutcome.FAILED },
            unknown = graded.count { it.parseOutcome() == ProcessingOutcome.UNKNOWN },
            unrecognized = rows.size - graded.size
        )
    }

fun labelFor(stageId: String?): String? {
    if (stageId == null) return null
    // A stage id with no matching entry is returned unchanged as its own label, and null stays
    // null.
    return PipelineStage.entries.firstOrNull { it.id == stageId }?.label ?: stageId
}

fun describeBreach(breach: CriterionBreach): String {
    val category = breach.category()
    val name = category?.label ?: breach.criterion
    val unit = category?.unit?.takeIf { it.isNotEmpty() }?.let { " $it" } ?: ""
    val median = breach.groupMedian?.let { "; median ${formatNumber(it)}" } ?: ""
    // A NaN limit reads as "no fit", and a missing or NaN measurement reads as "not measured".
    val limit = breach.limit?.takeUnless { it.isNaN() }?.let { "limit ${formatNumber(it)}" } ?: "no fit"
    val value = breach.measured?.takeUnless { it.isNaN() }?.let { formatNumber(it) } ?: "not measured"
    return "$name $value$unit ($limit$median)"
}

internal fun formatNumber(value: Double): String {
    // Zero is handled first because log10 of zero is negative infinity.
    if (value == 0.0) return "0"
    if (!value.isFinite()) return value.toString()
    val magnitude = kotlin.math.abs(value)
    // For magnitudes below 1, more digits are kept the smaller the value is, clamped to 3 through
    // 12; for example, for 0.00042 the floor of log10 is -4, giving 6 digits, "0.000420", which is
    // trimmed to "0.00042".
    val fractionDigits = if (magnitude >= 1.0) {
        3
    } else {
        (2 - kotlin.math.floor(kotlin.math.log10(magnitude)).toInt()).coerceIn(3, 12)
    }
    val text = String.format(java.util.Locale.ROOT, "%.${fractionDigits}f", value)
    val trimmed = text.trimEnd('0')
    // If every fraction digit was trimmed, one zero is restored, so 2.000 becomes "2.0" rather
    // than "2.".
    return if (trimmed.endsWith('.')) "${trimmed}0" else trimmed
}

fun buildCells(verdict: FrameVerdict, stats: FrameStatistics): List<MeasurementCell> {
    val measurement = verdict.measurement ?: return emptyList()
    return Metric.entries.map { slot ->
        val value = slot.valueOf(measurement)
        // A missing value shows a dash and is not flagged, while NaN is flagged as a sentinel and
        // has no z-score.
        when {
            value == null -> MeasurementCell(slot, "—", null, false)
            value.isNaN() -> MeasurementCell(slot, "NaN", null, true)
            else -> {
                // Metrics without a criterion, such as SNR, are never treated as degenerate.
                val degenerate = slot.criterion?.let { BreachDetector.isDegenerate(it, value) } ?: false
                val z = stats.robustZScore(slot, value)
                MeasurementCell(
                    measure = slot,
                    value = formatNumber(value),
                    z = z.z?.let { formatZScore(it) },
                    sentinel = degenerate,
                    note = if (degenerate) subPixelNote(slot, value) else z.note
                )
            }
        }
    }
}

/**
 * Only an FWHM below 1 px is called sub-pixel; every other degenerate value is labelled "zero".
 */
private fun subPixelNote(slot: Metric, value: Double): String =
    if (slot == Metric.FWHM && value < 1.0) "sub-pixel" else "zero"

/**
 * Signed, with one decimal; for example, 1.26 becomes "+1.3".
 */
private fun formatZScore(value: Double): String =
    String.format(java.util.Locale.ROOT, "%+.1f", value)
