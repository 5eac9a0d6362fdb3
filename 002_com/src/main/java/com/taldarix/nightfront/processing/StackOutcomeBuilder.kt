package com.taldarix.nightfront.processing

import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToLong

/**
 * Builds a finished stack's [Provenance] from its masters and per-frame
 * ledger, sums [IntegrationRow]s into one combined row, and describes a row
 * in plain language.
 */
fun sumTallies(parts: List<IntegrationRow>, filter: String): IntegrationRow = combineTallies(parts, filter)

/** This run's [Provenance]: no master, unknown (no ledger), or one row per master. */
fun outcomeOf(result: StackRunResult): Provenance = buildOutcome(result)

/** One row's status text and frames-cell text. */
fun describeTally(row: IntegrationRow): Pair<String, String> = buildTallyLabel(row)

/**
 * The combined row is always marked ok with an empty group, even if a part failed. An empty list
 * gives zero counts and zero seconds.
 */
private fun combineTallies(parts: List<IntegrationRow>, filter: String) = IntegrationRow(
    group = "",
    filter = filter,
    ok = true,
    integratedCount = parts.sumOf { it.integratedCount },
    uncertainCount = parts.sumOf { it.uncertainCount },
    unknownExposureCount = parts.sumOf { it.unknownExposureCount },
    sumSeconds = parts.sumOf { it.sumSeconds },
)

private fun buildTallyLabel(row: IntegrationRow): Pair<String, String> {
    if (!row.ok) return "—" to "**failed**"
    // With nothing confirmed integrated, no total can be given, so only the uncertain count is
    // shown.
    if (row.integratedCount == 0 && row.uncertainCount > 0) {
        return "unknown" to
            "unknown — ${row.uncertainCount} ${frameWord(row.uncertainCount)} of uncertain outcome"
    }
    val total = formatHours(row.sumSeconds)
    if (row.fromMaster) {
        // Frame count and time were taken from the master itself.
        return row.integratedCount.toString() to "$total (from the master)"
    }
    return buildString {
        if (row.unknownExposureCount > 0) {
            append("${row.unknownExposureCount} ${frameWord(row.unknownExposureCount)} of unknown exposure")
        }
        if (row.uncertainCount > 0) {
            if (isNotEmpty()) append(" + ")
            append("${row.uncertainCount} ${frameWord(row.uncertainCount)} of uncertain outcome")
        }
    }.let { extra ->
        val labelled = if (extra.isEmpty()) total else "at least $total + $extra"
        row.integratedCount.toString() to labelled
    }
}

private fun frameWord(count: Int) = if (count == 1) "frame" else "frames"

private fun formatHours(seconds: Double): String {
    val hours = seconds / 3600.0
    // Under an hour shows rounded minutes. For example, 1800 s gives "30 min" and 5400 s gives
    // "1.5 h". Locale.ROOT keeps the decimal point regardless of the default locale.
    return if (hours < 1.0) "${(seconds / 60.0).roundToLong()} min" else String.format(Locale.ROOT, "%.1f h", hours)
}

/**
 * The masters are checked first, so a run with masters but an empty ledger is Unknown, not
 * NoMaster.
 */
private fun buildOutcome(result: StackRunResult): Provenance = when {
    result.masters.isEmpty() -> Provenance.NoMaster
    result.ledger.isEmpty() -> Provenance.Unknown
    else -> Provenance.Ledger(result.masters.map { master ->
        val members = result.ledger.filter { it.group == master.group && it.filter == master.filter }
        val integrated = members.filter { it.parseOutcome() == ProcessingOutcome.INTEGRATED }
        val uncertain = members.count {
            it.parseOutcome() == ProcessingOutcome.UNKNOWN ||
                it.parseOutcome() == ProcessingOutcome.INTEGRATED_UNCONFIRMED
        }
        // The master's own frame count, trusted only when it fits the
        // integrated plus uncertain frames of the ledger.
        val frameCount = master.stackedFrameCount
            ?.takeIf { count -> count in 1..(integrated.size + uncertain) }
        // The master's own livetime, trusted only when finite and positive.
        val masterLivetime =
            master.livetimeSec?.takeIf { abs(it) <= Double.MAX_VALUE && it > 0.0 }
        // The master's stamp replaces the ledger only when some frames are uncertain. For example,
        // with 10 integrated and 2 uncertain, a count of 11 fits 1..12 and is used.
        if (master.ok && uncertain > 0 && frameCount != null && masterLivetime != null) {
            return@map IntegrationRow(
                group = master.group,
                filter = master.filter,
                ok = master.ok,
                integratedCount = frameCount,
                uncertainCount = 0,
                unknownExposureCount = 0,
                sumSeconds = masterLivetime,
                fromMaster = true,
            )
        }
        IntegrationRow(
            group = master.group,
            filter = master.filter,
            ok = master.ok,
            integratedCount = integrated.size,
            uncertainCount = uncertain,
            // A missing or non-finite exposure counts as unknown and adds
            // nothing to the total.
            unknownExposureCount = integrated.count {
                // The check abs(e) <= MAX_VALUE is false for NaN and both infinities.
                it.exposureSec?.let { e -> abs(e) <= Double.MAX_VALUE } != true
            },
            sumSeconds = integrated.sumOf {
                it.exposureSec?.takeIf { e -> abs(e) <= Double.MAX_VALUE } ?: 0.0
            },
        )
    })
}
