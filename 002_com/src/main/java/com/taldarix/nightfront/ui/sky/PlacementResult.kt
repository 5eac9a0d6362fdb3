package com.taldarix.nightfront.ui.sky

/** The placed plans together with the number of omitted ones. */
internal class PlacementResult(val placed: List<NinaPlan>, val omitted: Int)
