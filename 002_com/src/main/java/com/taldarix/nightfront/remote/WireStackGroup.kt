/*
 * Serializable stack group that ties its filter blocks to a pixel source and a destination path;
 * its target and binning keys may be null.
 */
package com.taldarix.nightfront.remote

import kotlinx.serialization.Serializable

@Serializable
data class WireStackGroup(
    val label: String,
    val targetKey: String?,
    val binningKey: String?,
    val destination: TreePath,
    val pixelSource: String,
    val blocks: List<WireFilterBlock>,
)
