package com.taldarix.nightfront.processing

/**
 * A fixed-point rendering for a calibration script. Plain `toString()` goes scientific past 1e7
 * ("1.0E7").
 */
fun formatSirilNumber(value: Double): String {
    // BigDecimal.valueOf would throw NumberFormatException on NaN or infinity, so failing here
    // gives a clearer message.
    require(value.isFinite()) { "a non-finite value cannot enter a calibration script: $value" }
    // For example, 1.0E7 becomes "10000000" and 2.50 becomes "2.5".
    return java.math.BigDecimal.valueOf(value).stripTrailingZeros().toPlainString()
}

/**
 * The summary card's content: the hot and cold corrections of the plan, plus the defect-map
 * caption ("none", "PixInsight only", or the binning it was measured at).
 */
fun summarize(
    settings: CosmeticCorrectionSettings,
    tool: CalibrationTool,
    applyDefaults: Boolean = true
): CalibrationSummary {
    val planned = CosmeticPlan.plan(settings, tool, applyDefaults, null)
    // Order matters: a missing defect map reads "none" whatever the tool, because it is checked
    // before the tool.
    val defectMap = when {
        settings.defectMapPath == null -> "none"
        tool != CalibrationTool.PIXINSIGHT -> "PixInsight only"
        else -> "measured at ${settings.defectMapBinning}"
    }
    return CalibrationSummary(
        describeMode(planned.hot),
        describeMode(planned.cold),
        defectMap
    )
}

/** The summary card's three lines: the hot and cold corrections and the defect-map caption. */
data class CalibrationSummary(val hot: String, val cold: String, val defectMap: String)

/** A correction choice as prose. */
private fun describeMode(run: CosmeticAxis): String = when (run.owner) {
    CosmeticAxis.CorrectionKind.COSMETIC_CORRECTION -> "CosmeticCorrection auto-detect · σ${run.sigma}"
    CosmeticAxis.CorrectionKind.IMAGE_CALIBRATION -> "ImageCalibration · σ${run.sigma}"
    CosmeticAxis.CorrectionKind.OFF -> "off"
}
