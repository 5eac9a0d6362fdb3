package com.taldarix.nightfront.processing

/**
 * The per-frame statistics, each with a stable `id`, a display label and a unit.
 */
enum class FrameStatistic(
    val id: String,
    val label: String,
    val unit: String,
) {
    /**
     * An empty unit marks a unitless statistic.
     */
    FWHM("fwhm", "FWHM", "px"),
    ECCENTRICITY("eccentricity", "Eccentricity", ""),
    PSF_SIGNAL_WEIGHT("psf-signal-weight", "PSF signal weight", ""),
    MEDIAN("median", "Median", "normalized 0-1"),
    STARS("stars", "Stars", ""),
    ;

    companion object {
        /**
         * A null or unmatched id gives null.
         */
        fun findById(id: String?): FrameStatistic? = entries.firstOrNull { it.id == id }

        /** The statistic whose id a breach names; an unknown criterion is an error. */
        fun fromCriterion(criterion: String): FrameStatistic =
            findById(criterion) ?: throw IllegalArgumentException("Unknown criterion: $criterion")
    }
}
