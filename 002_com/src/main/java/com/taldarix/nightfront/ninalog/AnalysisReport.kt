package com.taldarix.nightfront.ninalog

import java.util.Locale

/** The wording the overhead report gives a setting, a row's timing and an applied change. */
object AnalysisReport {

    /** The name NINA's sequence and the config give each delay. */
    fun chargeLabel(setting: OverheadDelayKind): String = when (setting) {
        OverheadDelayKind.SLEW_CENTER_ROTATE -> "Max Slew/Center/Rotate"
        OverheadDelayKind.MERIDIAN_FLIP -> "Meridian Flip"
        OverheadDelayKind.DITHER -> "Dither"
        OverheadDelayKind.AUTOFOCUS -> "Autofocus Run"
    }

    /** How a row's figure is read: its statistic and the runs behind it, "typical (median), from 12 dithers". */
    fun describeTiming(row: OverheadRow): String {
        val statistic = when (row.statistic) {
            SampleStatistic.MEDIAN -> "typical (median)"
            SampleStatistic.P75 -> "75th percentile"
            SampleStatistic.MEAN -> "mean"
        }
        val noun = when (row.setting) {
            OverheadDelayKind.SLEW_CENTER_ROTATE -> "centring"
            OverheadDelayKind.MERIDIAN_FLIP -> "flip"
            OverheadDelayKind.DITHER -> "dither"
            OverheadDelayKind.AUTOFOCUS -> "run"
        }
        return "$statistic, from ${row.samples} $noun${if (row.samples == 1) "" else "s"}"
    }

    /** Where a dither row's samples came from; null for the other rows and for an empty basis. */
    fun timingSourceNote(row: OverheadRow): String? {
        val basis = row.ditherBasis ?: return null
        val parts = listOfNotNull(
            basis.settles.takeIf { it > 0 }?.let { "$it NINA settle${if (it == 1) "" else "s"}" },
            basis.phd2Settles.takeIf { it > 0 }?.let { "$it PHD2 settle${if (it == 1) "" else "s"}" },
            basis.spans.takeIf { it > 0 }?.let { "$it dither step${if (it == 1) "" else "s"} with no settle logged" },
        )
        return if (parts.isEmpty()) null else "Dither time from ${parts.joinToString(", ")}."
    }

    /** A night's plan note and where its darkness went, one line a slice. */
    class SessionTable(val planNote: String?, val darkness: List<String>)

    fun buildSessionTable(scorecard: NightScorecard): SessionTable = SessionTable(
        NightReportBuilder2.describeComparison(scorecard),
        scorecard.residual.map { "${it.label}: ${formatWhole(it.minutes)} min" },
    )

    /** What an applied change did, worded for the user. */
    fun describeChange(change: OverheadSetting): String {
        val text = when (change) {
            is OverheadSetting.SetMinutes ->
                "${chargeLabel(change.setting)} set to ${String.format(Locale.ROOT, "%.1f", change.minutes)} min"
            is OverheadSetting.SetAutofocusPeriodic -> if (change.enabled) {
                "Periodic autofocus turned on" +
                    (change.intervalHours?.let { ", every ${String.format(Locale.ROOT, "%.1f", it)} h" } ?: "")
            } else {
                "Periodic autofocus turned off"
            }
            is OverheadSetting.SetAutofocusOnFilterChange ->
                "Autofocus on every filter change turned " + if (change.enabled) "on" else "off"
            is OverheadSetting.SetAutofocusAfterSlew ->
                "Autofocus after every slew turned " + if (change.enabled) "on" else "off"
        }
        return "$text. It is in the open config only — Save keeps it."
    }
}
