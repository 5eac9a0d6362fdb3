package com.taldarix.nightfront.planning

/**
 * Mosaic siblings held as one planning unit. [targets] are target indices; [mosaicId]
 * may be null.
 */
internal class MosaicGroup(val targets: IntArray, val mosaicId: String?, val name: String)
