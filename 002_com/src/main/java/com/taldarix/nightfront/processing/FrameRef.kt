package com.taldarix.nightfront.processing

/** A frame offered to [ReferenceSelector]: its path, its star count and its binning, each when known. */
data class FrameRef(val path: String, val stars: Int?, val binning: Int?)
