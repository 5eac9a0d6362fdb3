package com.taldarix.nightfront.ninalog

import java.time.LocalDate
import java.time.LocalDateTime
import java.util.Locale

/**
 * The scorecard — one night read against the plan: what was planned beside what was
 * actually collected, with per-row, subtotal and total figures.
 */
data class NightScorecard(
    val night: LocalDate,
    /** Null when no darkness was computed for this night. */
    val darkness: NightDarkness?,
    /** The plan(s) behind the night. */
    val stitched: StitchedPlans,
    val coverage: NightOutcome,
    val plannedLightSec: Double?,
    val actualLightSec: Double?,
    val rows: List<ScorecardRow>,
    val subtotals: List<ScorecardSubtotal>,
    val total: ScorecardSubtotal,
    val unsafeFrom: LocalDateTime?,
    val residual: List<ResidualItem>,
    /** The night's flat calibration, or null when there is none. */
    val flats: NightFlats? = null,
    val siteNote: String? = null,
    ) {
    /** True when a plan stands behind this card. */
    val isStitchedPlan: Boolean get() = stitched.hasFrames

    /** Planned as a fraction of the night's darkness — null when there is no darkness to divide by. */
    val plannedHours: Double? get() = fractionOfDarkness(plannedLightSec)

    /** Actual, taken, as a fraction of the night's darkness — null when there is none. */
    val actualHours: Double? get() = fractionOfDarkness(actualLightSec)

    private fun fractionOfDarkness(lightSec: Double?): Double? {
        val contributions = darkness ?: return null
        // These are seconds; describeSummary divides them by 3600 for hours.
        // 7200 light seconds over 28800 gives 0.25, shown as "25.0 %".
        val seconds = contributions.darknessSeconds
        // Zero or negative darkness yields null instead of dividing by zero, and the summary then
        // prints an em dash.
        if (lightSec == null || seconds <= 0.0) return null
        return lightSec / seconds
    }

    /**
     * The line naming where [describeSummary]'s figures come from. Null for an ordinary
     * plan-versus-actual view.
     */
    fun describeSource(): String? = when {
        // With a plan, only a night without a log needs a source line.
        isStitchedPlan -> if (coverage == NightOutcome.NO_LOG) "Planned only — no log for this night" else null
        // No frames and no failure means no plan was kept; a failure means plans existed but could
        // not be added up.
        stitched.failure == null -> "Actual only — no plan kept for this night"
        else -> "Actual only — this night's plans could not be added up"
    }

    /**
     * The night's headline: predicted and/or actual share of the night's darkness.
     */
    fun describeSummary(): String {
        // Locale.ROOT keeps the decimal point fixed; 28800 s prints as 8.00 h.
        val basis = darkness?.let {
            "of the night's darkness (${
                String.format(
                    Locale.ROOT,
                    "%.2f",
                    it.darknessSeconds / 3600.0,
                )
            } h)"
        } ?: "(no darkness computed for this night)"
        // The plan check comes first, so a card without a plan always reads as actual only.
        return when {
            // Actual-only reports the log's figure together with the reason there is no plan.
            !isStitchedPlan -> "Actual ${formatPercent(actualHours)} $basis — ${describeSource()}"
            coverage == NightOutcome.NO_LOG ->
                "Predicted ${formatPercent(plannedHours)} $basis — Planned only — no log for this night"
            else -> "Predicted ${formatPercent(plannedHours)} · actual ${formatPercent(actualHours)} $basis"
        }
    }

    companion object {

        /** A fraction as a percentage ("75.5 %"), or an em dash when there is none. */
        private fun formatPercent(fraction: Double?): String =
            if (fraction != null) "${"%.1f".format(Locale.ROOT, fraction * 100)} %" else "—"
    }
}
