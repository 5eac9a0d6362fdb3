package com.taldarix.nightfront.processing

import kotlinx.serialization.Serializable

/** One filter's kept-frame limit for a pixel source. */
@Serializable
data class FrameSelectionLimit(val filter: String, val pixelSource: String, val criteria: FrameSelectionCriteria)
