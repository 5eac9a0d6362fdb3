package com.taldarix.nightfront.skymap

import com.taldarix.nightfront.model.ImagingOptics

/**
 * A recorded system as the post dialog sees it.
 *
 * @property mayHaveColorLights whether the system's resampling has not been confirmed (its lights may be color).
 */
data class PostSystem(
    val id: String, val name: String, val optics: ImagingOptics?,
    val resample: Int, val drizzle: Double,
    val mayHaveColorLights: Boolean,
)
