package com.taldarix.nightfront.ui.sky

/** The labels picked for drawing, with the count that was drawn. */
class LabelBatch(val labels: List<PlacedLabel>, val drawn: Int) {
    companion object {
        const val LABEL_LIMIT = 8
    }
}
