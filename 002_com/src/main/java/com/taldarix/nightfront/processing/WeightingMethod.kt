package com.taldarix.nightfront.processing

/**
 * How measured frames are weighted during integration, with the
 * PixInsight name and the Siril token for each option.
 */
enum class WeightingMethod(
    val id: String,
    val label: String,
    /** PixInsight's name for the option, or null when it has none. */
    val pjsrName: String? = null,
    /** Siril's token for the option, or null when it has none. */
    val sirilToken: String? = null,
    /** Whether Siril supports the option. */
    val sirilSupported: Boolean = false,
) {
    /** No weighting: every frame contributes equally. */
    NONE("none", "Equal weight", "DontCare", null, true),

    /** Weight by the noise estimate (Siril's `noise` weighting). */
    NOISE("noise", "SNR estimate", "SNREstimate", "noise", true),

    /** Weight by exposure time. Not supported by Siril. */
    EXPOSURE("exposure", "Exposure time", "ExposureTime", null, false),

    /** Signal weight. Not supported by Siril. */
    SIGNAL("signal", "Signal weight", "SignalWeight", null, false),

    /** Median weight. Not supported by Siril. */
    MEDIAN("median", "Median weight", "MedianWeight", null, false),

    /** Average weight. Not supported by Siril. */
    AVERAGE("average", "Average weight", "AverageWeight", null, false),

    /** PSF signal weight. Not supported by Siril. */
    PSF_SIGNAL("psf-signal", "PSF signal weight", "PSFSignalWeight", null, false),

    /** PSF SNR. Not supported by Siril. */
    PSF_SNR("psf-snr", "PSF SNR", "PSFSNR", null, false),

    /** PSF scale SNR. Not supported by Siril. */
    PSF_SCALE_SNR("psf-scale-snr", "PSF scale SNR", "PSFScaleSNR", null, false),

    /** Weighted FWHM (Siril `wfwhm`); Siril only. */
    WFWHM("wfwhm", "Weighted FWHM (Siril)", null, "wfwhm", true),

    /** Star count (Siril `nbstars`); Siril only. */
    NBSTARS("nbstars", "Star count (Siril)", null, "nbstars", true),

    /** Frames already stacked (Siril `nbstack`); Siril only. */
    NBSTACK("nbstack", "Frames already stacked (Siril)", null, "nbstack", true),
    /**
     * Entry order is the order in which availableFor lists the options.
     */
    ;

    /** True when the engine has a working option for this one. */
    fun supportedBy(engineIsSiril: Boolean): Boolean =
        if (engineIsSiril) sirilSupported else pjsrName != null

    /**
     * The method a run can actually apply: this one when the engine
     * supports it, equal weight otherwise.
     */
    fun effectiveFor(engineIsSiril: Boolean): WeightingMethod =
        if (supportedBy(engineIsSiril)) this else NONE

    /** True only for [PSF_SCALE_SNR]. */
    val needsLocalNormalizationData: Boolean get() = this == PSF_SCALE_SNR

    /**
     * Outside Siril, support means having a pjsrName, so Siril-only entries are never offered
     * there. An unknown id yields PSF_SIGNAL, which Siril lacks, so effectiveFor turns it into
     * NONE on Siril. availableFor keeps the selected method even when unsupported, so a saved
     * choice still appears in the list.
     */
    companion object {
        /** [id]'s method, or [PSF_SIGNAL] when no method has that id. */
        fun fromId(id: String?): WeightingMethod = entries.find { it.id == id } ?: PSF_SIGNAL

        /**
         * The methods a given engine can offer, plus [selected] even when
         * it does not qualify.
         */
        fun availableFor(engineIsSiril: Boolean, selected: WeightingMethod): List<WeightingMethod> =
            entries.filter { it.supportedBy(engineIsSiril) || it == selected }
    }
}
