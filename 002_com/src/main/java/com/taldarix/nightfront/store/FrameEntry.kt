package com.taldarix.nightfront.store

/** One cached measurement of a rig: the measurer it came from, its entry key and its JSON payload. */
data class FrameEntry(val frameKey: String, val name: String, val value: String)
