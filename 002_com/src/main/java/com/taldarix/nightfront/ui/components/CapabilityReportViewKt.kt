/*
 * Passes the report through the formatter and lays out the returned strings top to bottom in their
 * given order, styled as small body text.
 */
package com.taldarix.nightfront.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.taldarix.nightfront.remote.CapabilityReport
import com.taldarix.nightfront.remote.ReportFormatter

/**
 * Shows the lines that [ReportFormatter.format] produces for [report], one text per line.
 */
@Composable
fun CapabilityReportView(
    report: CapabilityReport,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier applies to the whole column, and the lines sit 2 dp apart.
    Column(modifier, verticalArrangement = Arrangement.spacedBy(2.dp)) {
        // The report is formatted again on every recomposition, and an empty list leaves the
        // column empty.
        for (line in ReportFormatter.format(report)) {
            Text(line, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurface)
        }
    }
}
