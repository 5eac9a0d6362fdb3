package com.taldarix.nightfront.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.taldarix.nightfront.ninalog.AltitudeAdvisor
import com.taldarix.nightfront.ninalog.AltitudeCurve
import com.taldarix.nightfront.ninalog.AltitudeSiteGroup
import com.taldarix.nightfront.ninalog.AltitudeVerdict
import com.taldarix.nightfront.ninalog.MoonConditions
import com.taldarix.nightfront.ui.MoonProfileDraft
import com.taldarix.nightfront.ninalog.MoonTarget
import com.taldarix.nightfront.ui.AnalysisController
import com.taldarix.nightfront.ui.ChartMetric
import com.taldarix.nightfront.ui.LogTextFormatter
import com.taldarix.nightfront.ui.MoonProfile
import com.taldarix.nightfront.ui.MoonTextFormatter
import com.taldarix.nightfront.ui.NoticeHost
import com.taldarix.nightfront.ui.applyMinAltitudesTo
import com.taldarix.nightfront.ui.applyMoonTableTo
import com.taldarix.nightfront.ui.components.AltitudeEfficiencyChart
import com.taldarix.nightfront.ui.components.HoverTip
import com.taldarix.nightfront.ui.raiseMinAltitude
import com.taldarix.nightfront.ui.saveMoonTarget
import java.time.format.DateTimeFormatter

// ---------------------------------------------------------------------------
// The altitude page: one curve's details, verdict and charts.
// ---------------------------------------------------------------------------

@Composable
private fun ColumnScope.AltitudePanelRow(
    curve: AltitudeCurve,
    minAltitude: Int,
    suggestedAltitude: Double?,
    canRaise: Boolean,
    mutedColor: Color,
    controller: AnalysisController,
    group: AltitudeSiteGroup,
    siteName: String,
) {
    // The title is always shown. The subtitle, summary and footnote appear only when their
    // formatter returns non-null.
    Text(LogTextFormatter.title(curve), style = MaterialTheme.typography.bodySmall)
    LogTextFormatter.subtitle(curve)?.let {
        Text(it, color = mutedColor, style = MaterialTheme.typography.bodySmall)
    }
    LogTextFormatter.summary(curve, minAltitude)?.let {
        Text(it, style = MaterialTheme.typography.bodyMedium)
    }

    // A null suggested altitude is passed as 0.0, both here and in the verdict line below.
    val verdict = AltitudeAdvisor.verdict(curve, suggestedAltitude ?: 0.0)
    // A raise is only offered where raising is allowed.
    val raise = (verdict as? AltitudeVerdict.Raise)?.takeIf { canRaise }

    // When raising is not allowed, the row still appears for a Hold verdict but is hidden for any
    // other verdict.
    if (canRaise || verdict is AltitudeVerdict.Hold) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                LogTextFormatter.verdictLine(verdict, suggestedAltitude ?: 0.0),
                style = MaterialTheme.typography.bodyMedium,
            )
            // The button appears only for a Raise verdict where raising is allowed. It targets
            // this group's filter name and site.
            raise?.let { step ->
                HoverTip("Raise Min Altitude at this site in the open config; Save keeps it") {
                    TextButton(
                        onClick = { controller.raiseMinAltitude(group.filter.name, siteName, step.altitude) },
                    ) {
                        Text(LogTextFormatter.raiseLabel(step.altitude))
                    }
                }
            }
        }
    }

    LogTextFormatter.footnote(curve)?.let {
        Text(it, color = mutedColor, style = MaterialTheme.typography.bodySmall)
    }

    // The suggested altitude is drawn only when raising is allowed. The raise step is marked only
    // on this efficiency chart.
    AltitudeEfficiencyChart(
        curve,
        ChartMetric.EFFICIENCY,
        minAltitude,
        if (canRaise) suggestedAltitude else null,
        raise?.altitude,
        Modifier.fillMaxWidth(),
    )
    // The FWHM chart never shows a raise marker, even when the efficiency chart above does.
    AltitudeEfficiencyChart(
        curve,
        ChartMetric.FWHM,
        minAltitude,
        if (canRaise) suggestedAltitude else null,
        null,
        Modifier.fillMaxWidth(),
    )
}

// Falls back to the default when there is no key or no value for it.
private fun percentFor(fallback: Int, values: Map<String, Int>, key: String?): Double =
    (key?.let { values[it] } ?: fallback) / 100.0

// Counts sites whose min altitudes could not be applied.
private fun applyMinAltitudesCounting(
    controller: AnalysisController,
    failures: MutableState<Int>,
    siteName: String,
) {
    // Each failed site adds one to the shared count, so a batch over several sites accumulates.
    if (!controller.applyMinAltitudesTo(siteName)) {
        failures.value = failures.value + 1
    }
}

// Counts selected sites whose moon table could not be applied.
private fun applyMoonTableCounting(
    controller: AnalysisController,
    profile: MoonProfile,
    failures: MutableState<Int>,
    siteName: String,
    selected: Boolean,
) {
    // Unselected sites are skipped before the apply call, so they never count as failures.
    if (selected && !controller.applyMoonTableTo(profile, siteName)) {
        failures.value = failures.value + 1
    }
}

private fun ignoreString(s: String) {
}

// ---------------------------------------------------------------------------
// Moon scheduling
// ---------------------------------------------------------------------------

@Composable
private fun ClearMoonTableButton(
    notices: NoticeHost,
    controller: AnalysisController,
    profile: MoonProfile,
) {
    // A null result from clearMoonTable is shown as the default success notice. Any non-null
    // string is shown instead.
    TextButton(
        onClick = {
            val message = controller.clearMoonTable(profile)
                ?: "Moon table cleared: Separation and Width plan everywhere."
            notices.show(message)
        },
    ) {
        Text("Clear")
    }
}

@Composable
private fun MoonTargetText(
    target: MoonTarget,
    conditions: MoonConditions,
    mutedColor: Color,
) {
    Text(
        MoonTextFormatter.describe(target, conditions),
        color = mutedColor,
        style = MaterialTheme.typography.bodySmall,
    )
}

@Composable
private fun SaveMoonTargetButton(
    controller: AnalysisController,
    draft: MoonProfileDraft,
    target: MoonTarget,
) {
    // The draft must carry a profile id before Save is clicked, or the non-null assertion throws.
    TextButton(
        onClick = { controller.saveMoonTarget(draft.profileId!!, target, draft.profileName) },
    ) {
        Text("Save")
    }
}

/**
 * Formats a date as year-month-day with no time or offset.
 */
private val dateFormatter: DateTimeFormatter = DateTimeFormatter.ISO_LOCAL_DATE
