package com.taldarix.nightfront.ui.sky

import com.taldarix.nightfront.model.Location

/**
 * The inputs of the Horizon layer for one frame: the elevation table, the
 * observer's location and the current moment.
 */
internal data class HorizonLayerInput(
    val floor: ElevationTable,
    val location: Location,
    val moment: FrameSession,
)
