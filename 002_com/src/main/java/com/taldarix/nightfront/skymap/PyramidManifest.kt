package com.taldarix.nightfront.skymap

import kotlinx.serialization.Serializable

/** The description of a finished pyramid. */
@Serializable
data class PyramidManifest(
    val version: Int = 1,
    val originalWidth: Int,
    val originalHeight: Int,
    val copyWidth: Int,
    val copyHeight: Int,
    val tileSizePx: Int,
    val levels: Int,
    val extension: String,
    val builtAtUtc: String,
)
