/*
 * Pairs a target with a filter plan and index, labelled "target / filter".
 */
package com.taldarix.nightfront.model

data class ImagingBlock(
    val target: Target,
    val filterPlan: FilterPlan,
    val index: Int
) {
    val describe: String
        get() = "${target.dso.displayName()} / ${filterPlan.filter.name}"
}
