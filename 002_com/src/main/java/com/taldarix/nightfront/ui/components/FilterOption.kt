package com.taldarix.nightfront.ui.components

/**
 * A filter choice and whether it can be selected.
 *
 * @property feasibleThroughout whether the filter is unblocked for the whole block.
 * @property switchedOff whether the filter is switched off for planning.
 */
data class FilterOption(
    val filterName: String,
    val hasDemand: Boolean,
    val feasibleThroughout: Boolean,
    val switchedOff: Boolean = false,
) {
    val isAvailable: Boolean get() = hasDemand && feasibleThroughout && !switchedOff

    /** Why the filter cannot be selected, or null when it can. */
    val unavailableReason: String?
        get() = when {
            isAvailable -> null
            // When both hold, missing demand is reported before switched off. The last branch is
            // reached only when feasibleThroughout is false.
            !hasDemand -> "no remaining demand"
            switchedOff -> "switched off for planning"
            else -> "blocked for part of this block"
        }
}
