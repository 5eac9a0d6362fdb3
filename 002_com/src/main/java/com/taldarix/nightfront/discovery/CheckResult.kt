/*
 * A check ends either as Checked, carrying its photometry, stars, proposal and notes, or as
 * NotChecked with a reason.
 */
package com.taldarix.nightfront.discovery

sealed interface CheckResult {
    /**
     * The private rejected map is not readable from outside, yet still counts in equals, hashCode
     * and toString.
     */
    data class Checked(
        val host: HostPhotometry,
        val stars: List<CatalogStar>,
        val proposal: ComparisonProposal,
        val source: String,
        val variablesSource: String?,
        private val rejected: Map<String, Int>,
        val notes: List<String>
    ) : CheckResult

    /**
     * The check could not run; [reason] says why.
     */
    data class NotChecked(val reason: String) : CheckResult
}
