package com.taldarix.nightfront.ui.screens

import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.taldarix.nightfront.ui.AnalysisController
import com.taldarix.nightfront.ui.ReportFormatter
import com.taldarix.nightfront.ui.SessionState2
import com.taldarix.nightfront.ui.components.renderAnalysisSection
import com.taldarix.nightfront.ninalog.GuideAnalyzer
import com.taldarix.nightfront.ninalog.Phd2Log

// Guiding-subs section of the analysis screen: shows the state of the analysis and, once it is done,
// its problems and each guided filter.
@Composable
private fun GuidingSubsSection(logs: AnalysisController, phd2: Phd2Log) {
    HorizontalDivider()
    Text("Guiding against the subs", style = MaterialTheme.typography.titleMedium)
    val phase = logs.phase
    // Every phase but DoneState shows its status text and yields null.
    val done: SessionState2.DoneState? = when (phase) {
        SessionState2.IdleState -> {
            Text(
                "Press Analyze to read the sub records; every night they hold is read.",
                style = MaterialTheme.typography.bodyMedium,
            )
            null
        }

        SessionState2.RunningState -> {
            Text("Reading the sub records…", style = MaterialTheme.typography.bodyMedium)
            null
        }

        is SessionState2.NothingToReadState -> {
            Text(phase.note, style = MaterialTheme.typography.bodyMedium)
            null
        }

        is SessionState2.FailedState -> {
            Text(phase.message, style = MaterialTheme.typography.bodyMedium)
            null
        }

        is SessionState2.DoneState -> phase
    }
    // No report is computed until the analysis is done.
    if (done == null) {
        return
    }
    // Keyed on both the finished state and the guide log, so the analysis reruns only when either
    // changes and is reused on other recompositions.
    val report = remember(done, phd2) {
        GuideAnalyzer.analyze(done.read, phd2)
    }
    val accent = MaterialTheme.colorScheme.primary
    Text(
        "Each measured sub's guide RMS during its exposure against its star size; a ring is a rejected sub.",
        color = accent,
        style = MaterialTheme.typography.bodyMedium,
    )
    // Problems are listed before the zero-sub check, so they still show when no sub is found.
    done.problems.forEach { problem ->
        Text(
            problem,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
    // With no subs, the coverage line and filter sections are skipped.
    if (report.sumSubs() == 0) {
        Text(
            "The sub records hold no sub on the nights read.",
            style = MaterialTheme.typography.labelLarge,
        )
        return
    }
    Text(
        ReportFormatter.describeCoverage(report),
        color = accent,
        style = MaterialTheme.typography.bodyMedium,
    )
    if (report.countCharted() == 0) {
        // Reachable when every sub is unguided or unmeasured on the nights read.
        Text(
            "No sub of the nights read is both guided and measured.",
            style = MaterialTheme.typography.labelLarge,
        )
    }
    // Unlike the zero-sub case, filters are still listed when nothing is charted. Only the first
    // section starts expanded.
    report.filters.forEachIndexed { index, filter ->
        renderAnalysisSection(
            logs,
            ReportFormatter.guidingLine(filter),
            expandedDefault = index == 0,
        ) {
            subGuidingFilterRow(filter, accent, this)
        }
    }
}
