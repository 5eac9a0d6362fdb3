package com.taldarix.nightfront.processing

/**
 * A planned run: the selected lights planned into filter blocks. [warnings]
 * carries the advisories produced while planning; [blocked] is set when the
 * run can't proceed.
 */
data class PlannedStack(
    val group: StackGroup,
    val warnings: List<String>,
    val blocked: String?,
    /** Blocks whose index is a key here are left out of [stackableBlocks]. */
    val unstackableFilters: Map<Int, String>,
) {
    /**
     * Recomputed on every access. A block is excluded when its fromIndex, not its list position,
     * is a key.
     */
    val stackableBlocks: List<FilterBlock>
        get() = group.filterBlocks.filterNot { unstackableFilters.containsKey(it.fromIndex) }
}
