package com.taldarix.nightfront.discovery

import com.taldarix.nightfront.model.FilterRole

/**
 * True when any of the filter roles is narrowband or one-shot color.
 */
fun containsNarrowbandOrOsc(filters: Collection<FilterRole>): Boolean =
    filters.any { role ->
        role == FilterRole.NARROWBAND || role == FilterRole.OSC
    }
