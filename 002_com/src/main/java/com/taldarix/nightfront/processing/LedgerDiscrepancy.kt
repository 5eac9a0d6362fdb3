package com.taldarix.nightfront.processing

/** One group whose frames do not add up to its verdicts. */
data class LedgerDiscrepancy(
    val group: String,
    val filter: String?,
    val planned: Int,
    val accounted: Int,
) {
    /** Human-readable description of the discrepancy. */
    fun describe(): String {
        // Group "M31" with filter "Ha" gives "M31 · Ha"; a null filter drops the separator.
        val subject = "the frame ledger for $group${filter?.let { " \u00b7 $it" } ?: ""}"
        // Any accounted not below planned, including equal, takes the over-count wording.
        return if (accounted < planned)
            "$subject accounts for $accounted of $planned frames \u2014 ${planned - accounted} " +
                "have no verdict at all"
        else
            "$subject holds $accounted verdicts for $planned frames \u2014 ${accounted - planned} " +
                "frame(s) are counted more than once"
    }
}
