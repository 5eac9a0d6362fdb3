/*
 * Holds the findings for one diagnostics context, plus counts of other errors and warnings and of
 * omitted excerpt lines.
 */
package com.taldarix.nightfront.ninalog

data class NightFrontDiagnosticsReport(
    val context: DiagnosticsContext,
    val findings: List<DiagnosticFinding>,
    val otherErrors: Int,
    val otherWarnings: Int,
    val otherTopSources: List<Pair<String, Int>>,
    val excerptLinesOmitted: Int,
) {
    val isFindingsEmpty: Boolean get() = findings.isEmpty()
}
