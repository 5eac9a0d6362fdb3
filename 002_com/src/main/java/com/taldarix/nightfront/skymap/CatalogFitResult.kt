package com.taldarix.nightfront.skymap

import com.taldarix.nightfront.discovery.MosaicExtent

/**
 * Everything the tint and the tap card need from one object against one rig,
 * computed once and kept.
 */
data class CatalogFitResult(
    val tint: LoadOutcome,
    /** Null only when the object's size is unknown. */
    val bestGrid: MosaicExtent?,
    val singleFill: Double?,
)
