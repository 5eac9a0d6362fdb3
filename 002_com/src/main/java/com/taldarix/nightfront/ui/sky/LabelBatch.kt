package com.taldarix.nightfront.ui.sky

import androidx.compose.ui.graphics.Color

/** The labels picked for drawing, with the count that was drawn. */
class LabelBatch(val labels: List<FrameLabel>, val drawn: Int) {
    companion object {
        const val LABEL_LIMIT = 8
    }
}

/** A plan entry's label: its number [index], its anchor ([x], [y]) in pixels, its colour and whether it is selected. */
data class FrameLabel(val index: Int, val x: Float, val y: Float, val color: Color, val selected: Boolean)

/** The text of a plan entry's label: the entry's number, as the plan ranks it from 1. */
object FrameLabelBuilder {
    fun labelText(index: Int): String = index.toString()
}
