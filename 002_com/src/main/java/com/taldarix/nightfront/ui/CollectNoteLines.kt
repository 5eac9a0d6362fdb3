/*
 * Turns each audit report's state into an optional note line and keeps only the non-null lines, in
 * the order of the reports.
 */
package com.taldarix.nightfront.ui

import com.taldarix.nightfront.processing.TransitAudit

internal class CollectNoteLines(
    private val audits: List<TransitAudit.AuditReport>,
) {
    suspend fun start(): List<String> =
        buildList {
            for (report in audits) {
                val note =
                    AuditNotes.noteLine(report.state.name, TransitAudit.describe(report.state))
                // Reports whose state yields no note add nothing.
                if (note != null) add(note)
            }
        }
}
