package com.taldarix.nightfront.ui.sky

import com.taldarix.nightfront.skymap.TileBuildState

/**
 * A batch of positioned entries for one sequence slot, whether it is complete, and the build state it came from (if any).
 */
internal class NinaBatch(private val sequence: Int, val complete: Boolean, val entries: List<PositionedText>, val source: TileBuildState.Building?)
