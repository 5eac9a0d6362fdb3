package com.taldarix.nightfront.skymap

/**
 * One survey: enough to fetch its tiles and to attribute it.
 *
 * [format] is null when unknown, which makes the survey invalid (see [isValid]).
 */
data class HipsSurvey(
    val id: String,
    val title: String,
    val kind: String,
    val serviceUrls: List<String>,
    /** Alternative tile location for surveys without [serviceUrls]. */
    val folder: String? = null,
    val frame: String,
    val minOrder: Int,
    /** The deepest HEALPix order published. */
    val maxOrder: Int,
    val tileWidth: Int,
    val format: String?,
    /** Fraction of the sky the survey holds data for. */
    val skyFraction: Double?,
    val credit: String,
    /** Acknowledgment text, when the survey asks for one. */
    val acknowledgment: String? = null,
    val nc: Boolean = false,
    val group: String,
    /** Optional note on the survey's coverage. */
    val coverageNote: String? = null,
) {
    /** True for surveys in the galactic frame. */
    val isGalactic: Boolean get() = frame == "galactic"

    /** True when the survey covers (practically) the whole sky; unknown coverage counts as partial. */
    val isFullSky: Boolean get() = (skyFraction ?: 0.0) >= 0.9999

    /** Whether the survey has everything needed to fetch its tiles. */
    val isValid: Boolean get() =
        frame in setOf("equatorial", "galactic") &&
            format != null &&
            maxOrder >= 0 &&
            tileWidth > 0 &&
            (serviceUrls.isNotEmpty() || folder != null)
}
