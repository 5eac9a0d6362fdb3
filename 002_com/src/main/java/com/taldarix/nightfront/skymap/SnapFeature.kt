package com.taldarix.nightfront.skymap

/**
 * A feature preset of the snap: its [name], the opening radius (0 for none) and the two Gaussian
 * sigmas of the difference-of-Gaussians band-pass (see [SnapPresets.bandPass]).
 */
data class SnapFeature(
    val name: String,
    val openRadiusPx: Int,
    val sigma1Px: Double,
    val sigma2Px: Double,
)
