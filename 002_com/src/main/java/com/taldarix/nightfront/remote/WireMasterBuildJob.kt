/*
 * Serializable master-build request: a kind, the source frame indices, an output path, optional
 * calibration input and keywords.
 */
package com.taldarix.nightfront.remote

import kotlinx.serialization.Serializable

@Serializable
data class WireMasterBuildJob(
    val kind: String,
    val frameIndices: List<Int>,
    val output: TreePath,
    val calibrateWith: TreePath?,
    val calibrateWithKind: String?,
    val keywords: List<WireMasterKeyword>,
)
