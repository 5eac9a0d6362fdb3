/*
 * Carries six separate integer counts for one group and an optional filter.
 */
package com.taldarix.nightfront.processing

data class LedgerTally(
    val group: String,
    val filter: String?,
    val integrated: Int,
    val integratedUnconfirmed: Int,
    val rejected: Int,
    val failed: Int,
    val unknown: Int,
    val unrecognized: Int,
)
