package com.taldarix.nightfront.scheduling

import com.taldarix.nightfront.model.FilterPlan

/** One filter's per-night masks (the same maps the [FilterFeasibility] row counts from). */
class FilterVisibility(
    val filterPlan: FilterPlan,
    /** True when the filter plan has a positive demand. */
    val hasDemand: Boolean,
    /** Per TwilightRange: true bins where the moon side of this filter's test passes. */
    val moonOk: List<BooleanArray>,
    /** Per TwilightRange: true bins where the filter can be worked at all (moon ∩ altitude). */
    val feasible: List<BooleanArray>,
)
