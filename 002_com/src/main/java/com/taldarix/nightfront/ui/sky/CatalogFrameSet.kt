/*
 * Holds a list of comet tracks together with one catalog frame summary.
 */
package com.taldarix.nightfront.ui.sky

internal class CatalogFrameSet(
    val frames: List<CometTrack>,
    val summary: CatalogFrameSummary,
)
