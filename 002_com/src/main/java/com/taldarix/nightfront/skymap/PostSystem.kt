package com.taldarix.nightfront.skymap

import com.taldarix.nightfront.model.ImagingOptics

/**
 * A recorded system as the post dialog sees it.
 *
 * @property resampleUnconfirmed whether the system's resampling has not been confirmed.
 */
data class PostSystem(
    val id: String, val name: String, val optics: ImagingOptics?,
    val integerResample: Int, val drizzleScale: Double,
    val resampleUnconfirmed: Boolean,
)
