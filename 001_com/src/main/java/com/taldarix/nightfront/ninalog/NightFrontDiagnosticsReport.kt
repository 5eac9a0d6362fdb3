package com.taldarix.nightfront.ninalog

/**
 * Log-debugging snapshot for the Analysis viewer: the NightFront findings in their [DiagnosticsContext],
 * with tallies of the other errors and warnings.
 */
data class NightFrontDiagnosticsReport(
    val context: DiagnosticsContext,
    val findings: List<DiagnosticFinding>,
    val otherErrors: Int,
    val otherWarnings: Int,
    /** The other sources with their counts. */
    val otherTopSources: List<Pair<String, Int>>,
    /** Excerpt lines left out. */
    val excerptLinesOmitted: Int,
) {
    /**
     * Looks only at findings; otherErrors and otherWarnings can be nonzero while this is true.
     */
    val hasNoFindings: Boolean get() = findings.isEmpty()
}
