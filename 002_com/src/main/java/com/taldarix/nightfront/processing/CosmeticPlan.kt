/*
 * Turns stored cosmetic-correction settings, the calibration tool, whether a master dark exists
 * and the job's binning into a plan of which pass repairs hot and which repairs cold pixels. plan
 * first swaps unusable sigmas and the amount for defaults, then settles each axis through the
 * local choose. It then decides whether the defect map applies and builds a CosmeticStage only for
 * PixInsight when an axis or the map needs one. Each fallback or skipped feature appends a
 * readable note, in the order the checks run.
 */
package com.taldarix.nightfront.processing

/**
 * How hot and cold pixels are repaired for one job: either by the image
 * calibration's built-in pass (`icHigh` / `icLow`) or by a separate
 * PixInsight CosmeticCorrection stage ([ccStage]).
 */
data class CosmeticPlan(
    /** Built-in hot-pixel pass of the image calibration. */
    val icHigh: Boolean,
    val icHighSigma: Double,
    /** Built-in cold-pixel pass of the image calibration. */
    val icLow: Boolean,
    val icLowSigma: Double?,
    /** The CosmeticCorrection stage, or null when it does not run. */
    val ccStage: CosmeticStage?,
    val hot: CosmeticAxis,
    val cold: CosmeticAxis,
    /** Why a fallback was used, a stored value was replaced or the defect map was skipped. */
    val notes: List<String>,
) {
    /**
     * False both when there is no stage and when the stage has its defect-list flag off.
     */
    val usesDefectMap: Boolean get() = ccStage?.useDefectList ?: false

    companion object {
        /**
         * Builds the plan from the stored settings. Unusable stored sigmas and
         * amounts fall back to the defaults, with a note for each.
         */
        fun plan(
            settings: CosmeticCorrectionSettings,
            tool: CalibrationTool,
            hasMasterDark: Boolean,
            jobBinning: String?,
        ): CosmeticPlan {
            val defaults = CosmeticCorrectionSettings.DEFAULT
            val notes = mutableListOf<String>()

            // Each sigma must be finite and strictly above zero; a stored 0.0, a negative value or
            // NaN is replaced by the default and adds one note.
            val hotSigmaEffective = clampSigma(settings.builtInHotSigma, defaults.builtInHotSigma, "built-in hot", notes)
            val coldSigmaEffective = clampSigma(settings.builtInColdSigma, defaults.builtInColdSigma, "built-in cold", notes)
            val ccHotSigmaEffective = clampSigma(settings.ccHotAutoSigma, defaults.ccHotAutoSigma, "auto-detect hot", notes)
            val ccColdSigmaEffective = clampSigma(settings.ccColdAutoSigma, defaults.ccColdAutoSigma, "auto-detect cold", notes)
            // The range is inclusive, so 0.0 and 1.0 are kept, while 1.5 or NaN falls back to the
            // default amount with a note.
            val amountEffective = if (settings.amount.isFinite() && settings.amount in 0.0..1.0)
                settings.amount
            else {
                notes.add(
                    "The stored cosmetic-correction amount (${settings.amount}) is not usable; using ${defaults.amount}.",
                )
                defaults.amount
            }
            // Shadows the parameter so that choose, the sigmas in the plan and the stage amount
            // all read the cleaned values rather than the raw stored ones.
            val settings = settings.copy(
                builtInHotSigma = hotSigmaEffective,
                builtInColdSigma = coldSigmaEffective,
                ccHotAutoSigma = ccHotSigmaEffective,
                ccColdAutoSigma = ccColdSigmaEffective,
                amount = amountEffective,
            )
            val isPixInsight = tool == CalibrationTool.PIXINSIGHT

            // Auto-detect only exists in PixInsight; elsewhere the built-in pass stands in for it.
            fun choose(
                label: String,
                autoEnabled: Boolean,
                autoSigma: Double,
                fallbackEnabled: Boolean,
                fallbackSigma: Double,
            ): CosmeticAxis {
                // Auto-detect is used only when it is enabled and the tool is PixInsight;
                // otherwise the axis falls through to the built-in pass.
                if (autoEnabled && isPixInsight) {
                    return CosmeticAxis(CosmeticAxis.CorrectionKind.COSMETIC_CORRECTION, autoSigma)
                }
                val choice = when {
                    // The built-in pass needs both its switch on and a master dark; failing either
                    // gives CosmeticAxis.default().
                    !fallbackEnabled -> CosmeticAxis.default()
                    !hasMasterDark -> CosmeticAxis.default()
                    else -> CosmeticAxis(CosmeticAxis.CorrectionKind.IMAGE_CALIBRATION, fallbackSigma)
                }
                // Reaching here with auto enabled means the tool is not PixInsight, so the note
                // explains what replaced auto-detect.
                if (autoEnabled) {
                    // The branches follow the same order as the choice above, so the text names
                    // the first reason the built-in pass was not used.
                    val fallbackDescription = when {
                        choice.owner == CosmeticAxis.CorrectionKind.IMAGE_CALIBRATION ->
                            "the built-in $label-pixel pass at \u03c3$fallbackSigma"
                        !fallbackEnabled -> "the built-in $label-pixel pass, which is off"
                        else -> "the built-in $label-pixel pass, which needs a master dark this job does not have"
                    }
                    notes.add(
                        "Auto-detect $label pixels is a PixInsight CosmeticCorrection option; ${tool.label} uses $fallbackDescription.",
                    )
                }
                return choice
            }

            // Hot is settled before cold, so hot notes come first in the list.
            val hot = choose(
                label = "hot",
                autoEnabled = settings.ccHotAutoEnabled,
                autoSigma = settings.ccHotAutoSigma,
                fallbackEnabled = settings.builtInHotEnabled,
                fallbackSigma = settings.builtInHotSigma,
            )
            val cold = choose(
                label = "cold",
                autoEnabled = settings.ccColdAutoEnabled,
                autoSigma = settings.ccColdAutoSigma,
                fallbackEnabled = settings.builtInColdEnabled,
                fallbackSigma = settings.builtInColdSigma,
            )

            // A blank path counts as no map and adds no note.
            val defectMapPath = settings.defectMapPath?.takeIf { it.isNotBlank() }
            val mapBinning = CosmeticCorrectionSettings.normalizeBinning(settings.defectMapBinning)
            val normalizedJobBinning = CosmeticCorrectionSettings.normalizeBinning(jobBinning)
            // The first failing check decides and adds at most one note. For example, on
            // PixInsight a map whose binning normalizes differently from the job's binning is
            // skipped. A job binning that normalizes to null is skipped as unknown before any
            // comparison.
            val applyDefectMap = when {
                defectMapPath == null -> false
                !isPixInsight -> {
                    notes.add("The defect map is PixInsight-only; ${tool.label} calibrates without it.")
                    false
                }
                normalizedJobBinning == null -> {
                    notes.add(
                        "This job's binning is unknown, so the defect map (measured at ${settings.defectMapBinning}) is not applied.",
                    )
                    false
                }
                mapBinning != normalizedJobBinning -> {
                    notes.add(
                        "The defect map was measured at ${settings.defectMapBinning} and this job is $normalizedJobBinning, so it is not applied.",
                    )
                    false
                }
                else -> true
            }

            val hotByCorrection = hot.owner == CosmeticAxis.CorrectionKind.COSMETIC_CORRECTION
            val coldByCorrection = cold.owner == CosmeticAxis.CorrectionKind.COSMETIC_CORRECTION
            // The stage carries a sigma only for the axes it owns, with null for an axis handled
            // elsewhere, and it uses the cleaned amount.
            val stage = if (isPixInsight && (hotByCorrection || coldByCorrection || applyDefectMap)) {
                CosmeticStage(
                    if (hotByCorrection) hot.sigma else null,
                    if (coldByCorrection) cold.sigma else null,
                    applyDefectMap,
                    settings.amount,
                )
            } else {
                null
            }
            val coldByCalibration = cold.owner == CosmeticAxis.CorrectionKind.IMAGE_CALIBRATION
            val hotByCalibration = hot.owner == CosmeticAxis.CorrectionKind.IMAGE_CALIBRATION
            // icLowSigma is null unless cold pixels go to the calibration pass, while icHighSigma
            // always carries the cleaned built-in hot sigma.
            return CosmeticPlan(
                icHigh = hotByCalibration,
                icHighSigma = settings.builtInHotSigma,
                icLow = coldByCalibration,
                icLowSigma = if (coldByCalibration) settings.builtInColdSigma else null,
                ccStage = stage,
                hot = hot,
                cold = cold,
                notes = notes,
            )
        }

        /**
         * Accepts only finite values above zero and otherwise records a note naming the label, the
         * raw value and the fallback.
         */
        private fun clampSigma(raw: Double, fallback: Double, label: String, notes: MutableList<String>): Double =
            if (raw.isFinite() && raw > 0.0) {
                raw
            } else {
                notes.add("The stored $label sigma ($raw) is not usable; using $fallback.")
                fallback
            }
    }
}
