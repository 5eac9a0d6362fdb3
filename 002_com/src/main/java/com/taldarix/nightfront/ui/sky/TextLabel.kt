package com.taldarix.nightfront.ui.sky

import androidx.compose.ui.graphics.Color

/** One text label of a map overlay: its text, where its bottom-left lands, in pixels, and its colour. */
internal data class TextLabel(val text: String, val x: Float, val y: Float, val color: Color)
