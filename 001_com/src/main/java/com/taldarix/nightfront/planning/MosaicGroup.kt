/*
 * Holds a target IntArray, a name and a nullable mosaic id.
 */
package com.taldarix.nightfront.planning

internal class MosaicGroup(
    val targets: IntArray,
    val mosaicId: String?,
    val name: String,
)
