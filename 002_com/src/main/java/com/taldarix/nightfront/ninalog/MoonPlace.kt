package com.taldarix.nightfront.ninalog

/** A place in a section: whether it is listed, its sub count and its accepted filters. */
data class MoonPlace(
    val site: AltitudeSite,
    val listed: Boolean,
    val subs: Int,
    val filters: Set<String>,
)
