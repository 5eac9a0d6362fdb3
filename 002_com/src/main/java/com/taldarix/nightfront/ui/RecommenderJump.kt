package com.taldarix.nightfront.ui

/**
 * Request to scroll the chart to row [rowIdx].
 */
data class RecommenderJump(val rowIdx: Int)
