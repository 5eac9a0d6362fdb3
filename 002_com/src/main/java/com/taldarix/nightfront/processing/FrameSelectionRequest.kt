package com.taldarix.nightfront.processing

/** Everything the policy may consider for one group. */
data class FrameSelectionRequest(
    val groupLabel: String,
    val pixelSource: PixelSource,
    val populations: Map<String, List<FrameMeasurement>>,
    val current: List<FrameSelectionLimit>,
    val newFramePaths: Set<String> = emptySet(),
)
