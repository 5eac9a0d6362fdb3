package com.taldarix.nightfront.processing

/**
 * The correction kind ([CorrectionKind]) a step ran, with its optional σ parameter.
 */
data class CosmeticAxis(
    val owner: CorrectionKind,
    val sigma: Double?
) {
    /**
     * The key this axis is recorded under: the owner's record id, followed by
     * ":" and σ when the owner is not [CorrectionKind.OFF] and σ is set.
     */
    fun recordKey(): String {
        // OFF drops σ even when it is set, so OFF with σ 2.0 keys as "off". Otherwise σ is printed
        // with Double's toString, so cc with 1.5 gives "cc:1.5".
        return if (owner == CorrectionKind.OFF || sigma == null) "${owner.recordId}" else "${owner.recordId}:" + sigma;
    }

    /**
     * The correction kinds, each with the id it is recorded under.
     */
    enum class CorrectionKind(val recordId: String) {
        COSMETIC_CORRECTION("cc"),
        IMAGE_CALIBRATION("imagecalibration"),
        OFF("off");
    }

    companion object {
        private val default = CosmeticAxis(CorrectionKind.OFF, null)

        /**
         * The shared default value: OFF, without σ.
         */
        fun default(): CosmeticAxis {
            // Every call returns this one instance.
            return default
        }
    }
}
