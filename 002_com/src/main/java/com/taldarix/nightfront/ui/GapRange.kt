package com.taldarix.nightfront.ui

/** A run of a timeline row in which a plan takes open time: seconds from that row's local noon. */
class GapRange(val row: Int, val startSec: Long, val endSec: Long)
