package com.taldarix.nightfront.skymap

/**
 * One vector reference layer of the sky-map viewer. [credit] is the source attribution, collected
 * by id in [SkyLayers.credits].
 */
data class VectorLayer(
    val id: String,
    val label: String,
    val credit: String?,
    val nc: Boolean = false,
)
