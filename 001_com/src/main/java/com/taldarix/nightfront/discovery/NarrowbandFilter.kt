package com.taldarix.nightfront.discovery

import com.taldarix.nightfront.model.FilterRole

/**
 * True when [filterRoles] contains a narrowband ([FilterRole.NARROWBAND]) or one-shot-color
 * ([FilterRole.OSC]) role.
 */
fun hasNarrowbandOrOsc(filterRoles: Collection<FilterRole>): Boolean =
    filterRoles.any { it == FilterRole.NARROWBAND || it == FilterRole.OSC }
