package com.taldarix.nightfront.ui.screens

/** Counts of completed entries and of entries found in the other list. */
data class MosaicSplit(val completed: Int, val inOtherList: Int)
