package com.taldarix.nightfront.skymap

import kotlinx.serialization.Serializable

/** Where the original of a pyramid was found. */
@Serializable
data class PyramidOrigin(
    val galleryRoot: String,
    val galleryId: String? = null,
)
