package com.taldarix.nightfront.processing

enum class PipelineStage(val id: String, val label: String) {
    STAGE_INPUTS("stage-inputs", "Staging the calibrated lights"),
    CONVERT("convert", "Building the combined sequence"),
    MEASURE("measure", "Measuring the frames"),
    BACKGROUND_EXTRACTION("background-extraction", "Subtracting each frame's background"),
    SELECT_FRAMES("select-frames", "Choosing the reference"),
    DEBAYER("debayer", "Demosaicing for the CFA drizzle"),
    REGISTER("register", "Registering against the reference"),
    APPLY_REGISTRATION("apply-registration", "Applying the registration"),
    NORMALIZE_REFERENCE("normalize-reference", "Building the normalization reference"),
    NORMALIZE("normalize", "Normalizing the frames"),
    INTEGRATE("integrate", "Integrating each filter"),
    DRIZZLE_INTEGRATE("drizzle-integrate", "Drizzle-integrating"),
    AUTOCROP("autocrop", "Cropping the stacking artifacts"),
    PLATE_SOLVE("plate-solve", "Plate-solving the master");

    /**
     * Byte multiplier for this stage: demosaiced stages hold three channels, and an
     * upscaled drizzle registration holds the squared drizzle factor plus a temporary
     * sample of it.
     */
    fun bytesMultiplier(
        drizzleFactor: Double, drizzling: Boolean = false, demosaiced: Boolean = false, upscaledRegistration: Boolean = true,
    ): Double = when (this) {
        // These stages count one frame-sized copy each.
        STAGE_INPUTS, CONVERT, BACKGROUND_EXTRACTION -> 1.0
        // A run that is not demosaiced adds no bytes at this stage.
        DEBAYER ->
            // Three demosaiced channels per source frame.
            if (demosaiced) DEMOSAICED_CHANNELS else 0.0
        // The demosaiced check comes first, so a demosaiced drizzle run counts 3.0, not the
        // drizzle factor. upscaledRegistration defaults to true, so drizzling alone is enough. For
        // a factor of 2.0: 2.0 * 2.0 * 1.25 = 5.0.
        APPLY_REGISTRATION -> when {
            demosaiced -> DEMOSAICED_CHANNELS
            // The upscaled registered copy plus a temporary sample of it.
            drizzling && upscaledRegistration -> drizzleFactor * drizzleFactor * (1.0 + DRIZZLE_TEMP_SAMPLE_RATIO)
            else -> 1.0
        }
        // These stages add nothing to the byte estimate.
        MEASURE, SELECT_FRAMES, REGISTER, NORMALIZE_REFERENCE, NORMALIZE,
        INTEGRATE, DRIZZLE_INTEGRATE, AUTOCROP, PLATE_SOLVE -> 0.0
    }

    companion object {
        const val DEMOSAICED_CHANNELS = 3.0
        /**
         * The temporary sample adds a quarter of the upscaled size.
         */
        const val DRIZZLE_TEMP_SAMPLE_RATIO = 0.25
    }
}
