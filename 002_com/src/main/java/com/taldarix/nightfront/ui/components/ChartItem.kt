package com.taldarix.nightfront.ui.components

/** A chart row for one target's series. */
class ChartItem(val series: SeriesSnapshot, val highlighted: Boolean) : RowItem {
    /**
     * Every chart row is 80 tall, whatever its series holds.
     */
    override val height = 80f
}
