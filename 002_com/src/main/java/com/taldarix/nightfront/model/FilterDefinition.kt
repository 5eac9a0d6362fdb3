package com.taldarix.nightfront.model

/**
 * One filter on a rig's filter wheel: its name, its [role], and an optional
 * [colorHex] color.
 */
data class FilterDefinition(
    val name: String,
    val role: FilterRole,
    val colorHex: String?
)
