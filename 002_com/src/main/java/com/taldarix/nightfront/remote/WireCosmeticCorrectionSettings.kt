/*
 * Converts cosmetic correction settings to and from a kotlinx-serializable form for remote
 * transfer. Both directions copy the same eleven fields by name, with no conversion, defaults or
 * checks. A value sent this way therefore arrives with exactly the flags, sigmas, defect map path
 * and amount it had.
 */
package com.taldarix.nightfront.remote

import com.taldarix.nightfront.processing.CosmeticCorrectionSettings
import kotlinx.serialization.Serializable

/** Wire mirror of [CosmeticCorrectionSettings]. */
@Serializable
data class WireCosmeticCorrectionSettings(
    val builtInHotEnabled: Boolean,
    val builtInHotSigma: Double,
    val builtInColdEnabled: Boolean,
    val builtInColdSigma: Double,
    val ccHotAutoEnabled: Boolean,
    val ccHotAutoSigma: Double,
    val ccColdAutoEnabled: Boolean,
    val ccColdAutoSigma: Double,
    val defectMapPath: String?,
    val defectMapBinning: String,
    val amount: Double,
) {
    /**
     * Copies each field as-is, so out-of-range sigmas or amounts received over the wire reach the
     * processing settings unchecked, and a null defectMapPath stays null. A field added to either
     * class must be added to both mappers here.
     */
    fun toCosmeticCorrectionSettings(): CosmeticCorrectionSettings = CosmeticCorrectionSettings(
        builtInHotEnabled = builtInHotEnabled,
        builtInHotSigma = builtInHotSigma,
        builtInColdEnabled = builtInColdEnabled,
        builtInColdSigma = builtInColdSigma,
        ccHotAutoEnabled = ccHotAutoEnabled,
        ccHotAutoSigma = ccHotAutoSigma,
        ccColdAutoEnabled = ccColdAutoEnabled,
        ccColdAutoSigma = ccColdAutoSigma,
        defectMapPath = defectMapPath,
        defectMapBinning = defectMapBinning,
        amount = amount,
    )

    companion object {
        // Inverse of toCosmeticCorrectionSettings, reading each field from the processing settings
        // into the wire form.
        fun fromSettings(s: CosmeticCorrectionSettings): WireCosmeticCorrectionSettings = WireCosmeticCorrectionSettings(
            builtInHotEnabled = s.builtInHotEnabled,
            builtInHotSigma = s.builtInHotSigma,
            builtInColdEnabled = s.builtInColdEnabled,
            builtInColdSigma = s.builtInColdSigma,
            ccHotAutoEnabled = s.ccHotAutoEnabled,
            ccHotAutoSigma = s.ccHotAutoSigma,
            ccColdAutoEnabled = s.ccColdAutoEnabled,
            ccColdAutoSigma = s.ccColdAutoSigma,
            defectMapPath = s.defectMapPath,
            defectMapBinning = s.defectMapBinning,
            amount = s.amount,
        )
    }
}
