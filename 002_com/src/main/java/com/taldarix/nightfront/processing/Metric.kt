package com.taldarix.nightfront.processing

/** One row of the measurement grid: a frame measurement with its label, unit and criterion. */
enum class Metric(val label: String, val unit: String, val criterion: FrameStatistic?) {
    FWHM("FWHM", "px", FrameStatistic.FWHM),
    ECCENTRICITY("Eccentricity", "", FrameStatistic.ECCENTRICITY),
    STARS("Stars", "", FrameStatistic.STARS),
    PSF_SIGNAL_WEIGHT("PSF signal weight", "", FrameStatistic.PSF_SIGNAL_WEIGHT),
    /**
     * SNR has no criterion, so it is never checked for degeneracy.
     */
    SNR("SNR", "", null),
    MEDIAN("Median", "normalized 0-1", FrameStatistic.MEDIAN);

    /** Null when the measurement or this value is absent. */
    fun valueOf(measurement: FrameMeasurement?): Double? = when (this) {
        FWHM -> measurement?.fwhm
        ECCENTRICITY -> measurement?.eccentricity
        // The star count becomes a Double so every row shares one value type.
        STARS -> measurement?.starCount?.toDouble()
        PSF_SIGNAL_WEIGHT -> measurement?.psfSignalWeight
        SNR -> measurement?.snr
        MEDIAN -> measurement?.median
    }
}
