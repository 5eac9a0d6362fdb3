package com.taldarix.nightfront.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.W
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.taldarix.nightfront.app.ErrorLog
import com.taldarix.nightfront.ninalog.AutofocusPageView
import com.taldarix.nightfront.ninalog.GuideNight
import com.taldarix.nightfront.ninalog.LogSnapshot
import com.taldarix.nightfront.ninalog.OverheadDialogModel
import com.taldarix.nightfront.ninalog.OverheadInsightsView
import com.taldarix.nightfront.ninalog.OverheadSetting
import com.taldarix.nightfront.ninalog.SubGuidingFilter
import com.taldarix.nightfront.ui.AnalysisController
import com.taldarix.nightfront.ui.AnalysisState
import com.taldarix.nightfront.ui.AnalysisView
import com.taldarix.nightfront.ui.AnalysisViewHints
import com.taldarix.nightfront.ui.GuidingChartFormatter
import com.taldarix.nightfront.ui.LogMessages
import com.taldarix.nightfront.ui.PlotAxis
import com.taldarix.nightfront.ui.PlotMetric
import com.taldarix.nightfront.ui.ReportFormatter
import com.taldarix.nightfront.ui.RunState
import com.taldarix.nightfront.ui.ScreenState
import com.taldarix.nightfront.ui.SessionMapper
import com.taldarix.nightfront.ui.TargetActions
import com.taldarix.nightfront.ui.applyFocusSetting
import com.taldarix.nightfront.ui.components.AnalysisDetailSections
import com.taldarix.nightfront.ui.components.ChangePointsSection
import com.taldarix.nightfront.ui.components.GuideRmsChart
import com.taldarix.nightfront.ui.components.PredictionErrorSection
import com.taldarix.nightfront.ui.components.RecencySection
import com.taldarix.nightfront.ui.components.SubGuidingChart
import com.taldarix.nightfront.ui.components.diagnosticsReport
import com.taldarix.nightfront.ui.components.overheadViewTable
import java.time.format.DateTimeFormatter

/**
 * Reading this before it is assigned throws UninitializedPropertyAccessException.
 */
private lateinit var dateFormatter: DateTimeFormatter

@Composable
private fun reportPage(m1: AnalysisState) {
    // The diagnostics report, or a hint while there is no analysis output yet.
    val bq1 = m1.c()

    val cb1: LogSnapshot? = bq1.output
    if (cb1 != null) {
        diagnosticsReport(cb1)
    } else {
        Text("Report for NightFront support", style = MaterialTheme.typography.titleSmall)
        // A ReadyState run with no output yet counts as still reading. Any other state means
        // analysis has not been started.
        val s = if (bq1.state is RunState.ReadyState) "Reading the logs… the report appears here when done." else "Press Analyze at the top of the page first."
        Text(s, style = MaterialTheme.typography.bodyMedium)
    }

    // Divider between the report and the crash-log section.
    W.a(null, 0.0f, 0L)

    // NightFront's own crash log.
    Text("Crashes in NightFront itself", style = MaterialTheme.typography.titleSmall)
    // The crash-log note is shown in every state, so support can find it even when analysis never
    // produced output.
    val s = LogMessages.crashLogNote(ErrorLog.logPath().toString())
    val ac1 = MaterialTheme.typography.bodySmall
    Text(s, color = MaterialTheme.colorScheme.secondary, style = ac1)
}

private fun readIntState(at1: MutableState<Int>): Int {
    return at1.value
}

private fun writeIntState(at1: MutableState<Int>, i1: Int) {
    at1.value = i1
}

private fun readSecondIntState(at1: MutableState<Int>): Int {
    return at1.value
}

private fun writeSecondIntState(at1: MutableState<Int>, i1: Int) {
    at1.value = i1
}

private fun readThirdIntState(at1: MutableState<Int>): Int {
    return at1.value
}

private fun writeThirdIntState(at1: MutableState<Int>, i1: Int) {
    at1.value = i1
}

private fun selectView(dv1: ScreenState, f1: AnalysisView) {
    dv1.setLastNight(f1)
}

private fun viewLabel(f1: AnalysisView): String {
    return f1.label
}

private fun viewDescription(f1: AnalysisView): String {
    return AnalysisViewHints.analysisViewDescription(f1)
}

private fun openReport(dv1: ScreenState) {
    dv1.setLastNight(AnalysisView.Report)
}

private fun setSavedOverhead(m1: AnalysisState, v: OverheadSetting) {
    SessionMapper.applyDevice(m1, v)
}

private fun openOverheadSettingsAction(dv1: ScreenState) {
    TargetActions.openOverheadSettings(dv1)
}

private fun openAutofocus(dv1: ScreenState) {
    dv1.setLastNight(AnalysisView.Autofocus)
}

@Composable
private fun overheadsPageContent(
    x: OverheadDialogModel?,
    bq1: AnalysisController,
    z: Boolean,
    function: (Any) -> Unit,
    dc1: OverheadInsightsView?,
    m1: AnalysisState,
    p1: androidx.compose.b.f.p
) {
    // A null dialog model means there is no analysis output, so a prompt is shown in place of the
    // detail sections.
    if (x != null) {
        AnalysisDetailSections(bq1, x, z, function)
    } else {
        Text("Press Analyze above for slew detail and time between frames; autofocus cadence is on Autofocus.",
            color = MaterialTheme.colorScheme.secondary,
            style = MaterialTheme.typography.bodySmall)
    }
    // These sections depend only on the insights view, so they can appear even when the dialog
    // model is null.
    if (dc1 != null) {
        PredictionErrorSection(bq1, dc1)
        RecencySection(bq1, dc1)
        ChangePointsSection(m1, dc1)
    }
}

private fun setSavedOverheadAlt(m1: AnalysisState, v: OverheadSetting) {
    SessionMapper.applyDevice(m1, v)
}

private fun openOverheadSettingsAlt(dv1: ScreenState) {
    TargetActions.openOverheadSettings(dv1)
}

@Composable
private fun autofocusPageContent(
    p1: AutofocusPageView,
    function: (Any) -> Unit,
    p2: androidx.compose.b.f.p
) {
    val r1 = p1.autofocus
    // The early return keeps the "Press Analyze" prompt for the case with no autofocus data only.
    if (r1 != null) {
        for (s in r1.summary) Text(s, style = MaterialTheme.typography.bodySmall)
        val s: String? = p1.startupAutofocus
        if (s != null) {
            Text(
                s, color = MaterialTheme.colorScheme.secondary, style = MaterialTheme.typography.bodySmall
            )
        }
        val t = r1.nights
        // Relative column weights of the autofocus table.
        overheadViewTable(
            t, listOf(1.3f, 1.0f, 1.0f, 1.6f, 1.0f, 1.2f), function
        )
        return
    }
    Text("Press Analyze above for runs by cause and the interval per night.",
        color = MaterialTheme.colorScheme.secondary,
        style = MaterialTheme.typography.bodySmall)

}

@Composable
private fun guidingPageContent(
    ao1: GuideNight,
    cb1: LogSnapshot?,
    p1: androidx.compose.b.f.p
) {
    val s: String? = GuidingChartFormatter.describeRmsSummary(ao1)
    if (s != null) {
        Text(s, style = MaterialTheme.typography.bodyMedium)
    }
    for (`as` in ao1.targets) {
        Text(
            GuidingChartFormatter.describeTargetRms(`as`, ao1.unit),
            style = MaterialTheme.typography.bodySmall
        )
    }
    for (s in GuidingChartFormatter.buildNotes(ao1)) {
        val l = MaterialTheme.typography.bodySmall
        Text(s, color = MaterialTheme.colorScheme.secondary, style = l)
    }
    // The night's recorded conditions go with the time axis only.
    GuideRmsChart(
        ao1, PlotAxis.TIME, Modifier.fillMaxWidth(),
        cb1!!.forecastsByDate[ao1.night]?.usableConditions?.samples() ?: emptyList()
    )
    // The altitude chart gets no condition samples, since recorded conditions only line up with
    // the time axis.
    GuideRmsChart(ao1, PlotAxis.ALTITUDE, Modifier.fillMaxWidth())

}

@Composable
private fun guidingSubsContent(
    o: SubGuidingFilter,
    l1: Color,
    p1: androidx.compose.b.f.p
) {
    Text(
        ReportFormatter.describeFrames(o),
        style = MaterialTheme.typography.bodySmall
    )
    // Nothing is drawn when there is no left-out summary. When there is one, it uses the caller's
    // colour.
    val s: String? = ReportFormatter.leftOutSummary(o)
    if (s != null) {
        Text(
            s,
            color = l1,
            style = MaterialTheme.typography.bodySmall
        )
    }
    // The RMS line is skipped when there is no summary. The frame description above it is always
    // shown.
    val s1: String? = ReportFormatter.rmsSummary(o)
    if (s1 != null) {
        Text(s1, style = MaterialTheme.typography.bodyMedium)
    }

    SubGuidingChart(o, PlotMetric.FWHM, Modifier.fillMaxWidth())
    SubGuidingChart(o, PlotMetric.ECCENTRICITY, Modifier.fillMaxWidth())
}

/**
 * Bumps the counter only when applyFocusSetting returns false, so the count is of rejected
 * settings, not of all attempts.
 */
private fun countFocusMisses(m1: AnalysisState, at1: MutableState<Int>, s: String) {
    if (!applyFocusSetting(m1, s)) {
        writeIntState(at1, readIntState(at1) + 1)
    }
}
