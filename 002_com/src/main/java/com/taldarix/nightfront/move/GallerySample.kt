package com.taldarix.nightfront.move

import kotlinx.serialization.Serializable

/**
 * Gallery sample: an identifier, the file it refers to, and the fingerprint
 * stored alongside it.
 */
@Serializable
data class GallerySample(
    val id: String,
    val file: String,
    val fingerprint: String,
)
