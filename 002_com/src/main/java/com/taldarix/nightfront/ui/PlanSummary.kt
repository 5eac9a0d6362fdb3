package com.taldarix.nightfront.ui

/**
 * A summary of the imported planning criteria: a one-line read, the warnings, the detailed
 * report and whether it failed.
 */
class PlanSummary(
    /** The one-line read. */
    val summary: String,
    /** Warnings and notices. */
    val warnings: List<String> = emptyList(),
    /** The detailed report; empty when there is nothing to show. */
    val detail: String = "",
    /** Whether the summary reports a failure. */
    val failed: Boolean = false,
)
