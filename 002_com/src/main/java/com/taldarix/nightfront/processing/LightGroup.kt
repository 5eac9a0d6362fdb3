package com.taldarix.nightfront.processing

/**
 * One stack of light frames: its identity [key] plus the frame headers in [lights].
 */
data class LightGroup(
    val key: LightGroupKey,
    val lights: List<FrameHeader>,
)
