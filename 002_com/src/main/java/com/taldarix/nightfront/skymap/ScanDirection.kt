package com.taldarix.nightfront.skymap

/** The order in which image rows are delivered: top row first or bottom row first. */
enum class ScanDirection {
    TOP_DOWN,
    /**
     * With BOTTOM_UP, the first row delivered is the image's last row.
     */
    BOTTOM_UP,
}
