package com.taldarix.nightfront.ninalog

/**
 * Frame tallies for one target and filter; only planned may be absent.
 */
data class ScorecardRow(
    val target: String,
    val filter: String,
    val planned: FrameTally?,
    val actual: FrameTally,
    val aborted: FrameTally,
    val note: String?
) {
    /** actual count minus planned count; null when no plan exists for this row. */
    val difference: Int? get() = planned?.let { actual.count - it.count }

    /** True when the target or the filter is unattributed. */
    val isUnattributed: Boolean
        get() = target == "(unattributed)" || filter == "(unattributed)"
}
