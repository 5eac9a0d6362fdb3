package com.taldarix.nightfront.processing

/**
 * Stretch parameters: shadow clip, midtone and highlight clip ([highlightClip] defaults to 1.0).
 */
data class StretchParameters(
    val shadowClip: Float,
    val midtone: Float,
    val highlightClip: Float = 1.0f,
)
