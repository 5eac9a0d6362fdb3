package com.taldarix.nightfront.processing

import kotlinx.serialization.Serializable

/**
 * User tuning for the cosmetic correction engine. Persisted via kotlinx.serialization.
 */
@Serializable
data class CosmeticCorrectionSettings(
    /** Detect hot spots. */
    val builtInHotEnabled: Boolean = true,
    val builtInHotSigma: Double = 10.0,
    /** Also detect cold spots (default off). */
    val builtInColdEnabled: Boolean = false,
    val builtInColdSigma: Double = 5.0,
    /** Auto-detect hot pixels (default off). */
    val ccHotAutoEnabled: Boolean = false,
    val ccHotAutoSigma: Double = 3.0,
    /** Auto-detect cold pixels (default off). */
    val ccColdAutoEnabled: Boolean = false,
    val ccColdAutoSigma: Double = 3.0,
    /** Optional custom defect-map override; null means no custom map. */
    val defectMapPath: String? = null,
    /** The binning key the custom map applies to ("1x1"/"2x2"). */
    val defectMapBinning: String = "1x1",
    /** 0..1 blend of the corrected pixels; 1 = full correction. */
    val amount: Double = 1.0,
) {
    /** Returns the first reason these settings are invalid, or null when they are valid. */
    fun validate(): String? {
        // Checks run in this order and stop at the first failure, so only one message is ever
        // returned.
        sigmaError("The built-in hot-pixel sigma", builtInHotSigma)?.let { return it }
        sigmaError("The built-in cold-pixel sigma", builtInColdSigma)?.let { return it }
        sigmaError("The auto-detect hot sigma", ccHotAutoSigma)?.let { return it }
        sigmaError("The auto-detect cold sigma", ccColdAutoSigma)?.let { return it }
        // A NaN amount fails the range check too, so it is rejected here along with values outside
        // 0..1.
        if (amount !in 0.0..1.0) return "The amount must be between 0 and 1 (got $amount)."
        if (normalizeBinning(defectMapBinning) == null) {
            return "The defect map binning must look like 1x1 or 2x2 (got \"$defectMapBinning\")."
        }
        // A null path is valid and means no custom map; only an empty or whitespace-only path is
        // refused.
        if (defectMapPath != null && defectMapPath.isBlank()) return "The defect map path is blank."
        return null
    }

    /** The same tuning, but without a custom defect map and with the default binning. */
    fun withDefaultMap(): CosmeticCorrectionSettings =
        copy(defectMapPath = null, defectMapBinning = "1x1")

    /** Copies only the defect-map fields from [editor], keeping the rest of this tuning. */
    fun copyDefectMapFrom(editor: CosmeticCorrectionSettings) =
        copy(defectMapPath = editor.defectMapPath, defectMapBinning = editor.defectMapBinning)

    companion object {
        val DEFAULT = CosmeticCorrectionSettings()

        /** "1x1"/"2x2"/… accepts both cases; returns the canonical lowercase form,
         *  or null when the text isn't a binning key. */
        fun normalizeBinning(value: String?): String? {
            // Surrounding spaces and case are tolerated, e.g. " 2X2 " becomes "2x2"; null input
            // yields null.
            val key = value?.trim()?.lowercase() ?: return null
            return if (binningPattern.matches(key)) key else null
        }

        // Only lowercase x is needed because input is lowercased first; leading zeros are refused,
        // so "10x2" matches but "0x1" and "01x1" do not.
        private val binningPattern = Regex("[1-9]\\d*x[1-9]\\d*")
    }
}

/**
 * isFinite rejects NaN and both infinities, and zero fails the strict > 0 test.
 */
private fun sigmaError(name: String, value: Double): String? =
    if (value.isFinite() && value > 0.0) null
    else "$name must be a number greater than 0 (got $value)."
