package com.taldarix.nightfront.skymap

import com.taldarix.nightfront.discovery.PanelGrid

/** Per-object fit result: map tint, best panel grid and single-frame fill. */
data class CatalogFitResult(
    val tint: PanelStatus,
    val bestGrid: PanelGrid?,
    val singleFill: Double?,
)
