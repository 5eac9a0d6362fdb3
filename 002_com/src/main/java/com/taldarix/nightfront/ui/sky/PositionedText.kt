package com.taldarix.nightfront.ui.sky

/** A text label placed at an offset, in px. */
internal class PositionedText(
    val text: String,
    val offsetX: Float,
    val offsetY: Float,
)
