package com.taldarix.nightfront.processing

import java.nio.file.Path
import java.util.Locale

/**
 * Builds the `.ssf` scripts Siril runs, and the file-name conventions the
 * converted frames follow.
 *
 * Converted frames get generated names (`light_XXXXX`, `sub_XXXXX`), so source
 * file names never reach a script; only a generated stem and the extension do.
 */
object FileNames {

    /** Rejection algorithms Siril has no `-rej` letter for; they fall back to Auto. */
    private val PIXINSIGHT_ONLY_REJECTIONS: Set<RejectionAlgorithm> = setOf(
        RejectionAlgorithm.AVERAGED_SIGMA_CLIP, RejectionAlgorithm.RCR
    )

    fun fileExtension(path: Path): String = path.fileName.toString().substringAfterLast('.', "fit")

    fun lightFileName(index: Int, extension: String): String =
        "light_%05d.%s".format(Locale.ROOT, index + 1, extension)

    fun ppLightFileName(index: Int): String = "pp_light_%05d.fit".format(Locale.ROOT, index + 1)

    fun subFileName(index: Int, extension: String): String =
        "sub_%05d.%s".format(Locale.ROOT, index + 1, extension)

    fun masterStackScript(
        index: Int,
        job: PixInsightScriptWriter.MasterBuildJob,
        workFolder: Path,
        flatSettings: FlatIntegrationSettings,
        date: String,
        appVersion: String
    ): String = buildString {
        appendHeader(this, "master-building job $index", date, appVersion)
        append("cd \"").append(toForwardSlashes(workFolder.resolve("in"))).append("\"\n")
        append("convert sub -out=..\n")
        append("cd \"").append(toForwardSlashes(workFolder)).append("\"\n")
        // Flats are calibrated against their dark-flat or bias master first.
        val stackSource = if (job.kind == FrameKind.FLAT && job.calibrateWith != null) {
            val biasFlag = if (job.flatDarkKind == FrameKind.DARKFLAT) "-dark" else "-bias"
            append("calibrate sub $biasFlag=precal.fit\n")
            "pp_sub"
        } else "sub"
        val normalization = if (job.kind == FrameKind.FLAT) "-norm=mul" else "-nonorm"
        val rejection = rejectionArgs(job.kind, job.frames.size, flatSettings)
        append("stack $stackSource $rejection $normalization -out=${"master.fit".removeSuffix(".fit")} -32b\n")
    }

    fun rejectionArgs(kind: FrameKind, frameCount: Int, flatSettings: FlatIntegrationSettings): String =
        when (kind) {
            FrameKind.FLAT -> {
                val method = resolveFlatRejection(frameCount, flatSettings)
                val (low, high) = when (method) {
                    RejectionAlgorithm.PERCENTILE_CLIP ->
                        flatSettings.percentileLow to flatSettings.percentileHigh
                    RejectionAlgorithm.SIGMA_CLIP, RejectionAlgorithm.WINSORIZED_SIGMA_CLIP ->
                        flatSettings.sigmaLow to flatSettings.sigmaHigh
                    RejectionAlgorithm.LINEAR_FIT ->
                        flatSettings.linearFitLow to flatSettings.linearFitHigh
                    RejectionAlgorithm.ESD ->
                        flatSettings.esdOutliers to flatSettings.esdSignificance
                    RejectionAlgorithm.AUTO,
                    RejectionAlgorithm.AVERAGED_SIGMA_CLIP,
                    RejectionAlgorithm.RCR ->
                        error("mappableFlatRejection returned a PixInsight-only algorithm: $method")
                }
                formatRejection(method, low, high)
            }
            // Other masters use fixed rejection chosen by frame count.
            else -> {
                val sigma = when {
                    frameCount < 6 -> "rej p 0.20 0.10"
                    frameCount < 25 -> "rej w 4.00 3.00"
                    else -> "rej l 5.00 3.50"
                }
                sigma
            }
        }

    /**
     * The `-rej` letter for [algorithm], or `null` when Siril has no such method.
     */
    fun rejectionToken(algorithm: RejectionAlgorithm): String? = when (algorithm) {
        RejectionAlgorithm.PERCENTILE_CLIP -> "p"
        RejectionAlgorithm.SIGMA_CLIP -> "s"
        RejectionAlgorithm.WINSORIZED_SIGMA_CLIP -> "w"
        RejectionAlgorithm.LINEAR_FIT -> "l"
        RejectionAlgorithm.ESD -> "g"
        RejectionAlgorithm.AUTO,
        RejectionAlgorithm.AVERAGED_SIGMA_CLIP,
        RejectionAlgorithm.RCR -> null
    }

    /**
     * Renders the `-rej` argument for a method and its two parameters. A method
     * without a letter must be resolved to a concrete algorithm first
     * (see [resolveFlatRejection]); it fails here instead.
     */
    private fun formatRejection(algorithm: RejectionAlgorithm, low: Double, high: Double): String {
        val token = rejectionToken(algorithm)
            ?: error("no Siril rejection token for $algorithm — the caller must resolve it first")
        return "rej $token ${formatTwoDecimals(low)} ${formatTwoDecimals(high)}"
    }

    private fun resolveFlatRejection(
        frameCount: Int,
        flatSettings: FlatIntegrationSettings
    ): RejectionAlgorithm {
        val method = flatSettings.resolveMethod(frameCount)
        return if (method in PIXINSIGHT_ONLY_REJECTIONS) {
            FlatIntegrationSettings.selectMethod(frameCount, forceSigma = false)
        } else method
    }

    fun pixInsightOnlyRejections(): Set<RejectionAlgorithm> = PIXINSIGHT_ONLY_REJECTIONS

    /** A note when the flat rejection chosen is PixInsight-only, or `null` when Siril ran it as chosen. */
    fun flatRejectionNote(frameCount: Int, flatSettings: FlatIntegrationSettings): String? {
        val method = flatSettings.resolveMethod(frameCount)
        if (method !in PIXINSIGHT_ONLY_REJECTIONS) {
            return null
        }
        val resolved = FlatIntegrationSettings.selectMethod(frameCount, forceSigma = false)
        return "${method.label} is PixInsight-only — this Siril stack used Auto (${resolved.label})"
    }

    /**
     * The Bayer orders [requireDebayerPattern] accepts for Siril's `-debayer`.
     */
    private val SIRIL_DEBAYER_PATTERNS = setOf(
        "RGGB", "BGGR", "GBRG", "GRBG", "GRGB", "GBGR", "RGBG", "BGRG"
    )

    /**
     * Fails for a CFA pattern outside [SIRIL_DEBAYER_PATTERNS], so `-debayer` is
     * never emitted for a mosaic Siril cannot demosaic.
     */
    private fun requireDebayerPattern(pattern: String) {
        val normalized = pattern.trim().uppercase()
        check(normalized in SIRIL_DEBAYER_PATTERNS) {
            "cannot demosaic the CFA pattern '$pattern': NightFront only asks an engine " +
                "to debayer ${SIRIL_DEBAYER_PATTERNS.sorted().joinToString(", ")}. " +
                "Siril would accept the flag, log \"Cannot perform debayering\", write the " +
                "mosaic frame unchanged and still exit 0 — so the run would be recorded as " +
                "debayered and never calibrated again. Stack this project on the drizzle " +
                "path instead, which keeps the mosaic deliberately."
        }
    }

    fun calibrationScript(
        index: Int,
        job: CalibrationJob,
        workFolder: Path,
        settings: CosmeticCorrectionSettings,
        date: String,
        appVersion: String
    ): String = buildString {
        appendHeader(this, "calibration job $index", date, appVersion)
        append("cd \"").append(toForwardSlashes(workFolder.resolve("in"))).append("\"\n")
        append("convert light -out=..\n")
        append("cd \"").append(toForwardSlashes(workFolder)).append("\"\n")
        append("calibrate light")
        // A dark master takes precedence over a bias master.
        if (job.masterDark != null) {
            append(" -dark=mdark.fit")
        } else if (job.masterBias != null) {
            append(" -bias=mbias.fit")
        }
        if (job.masterFlat != null) append(" -flat=mflat.fit")
        val plan = cosmeticPlan(settings, darkAvailable = job.masterDark != null)
        if (plan.icHigh || plan.icLow) {
            val darkHigh = if (plan.icHigh) plan.icHighSigma else 0.0
            val darkLow = if (plan.icLow) plan.icLowSigma ?: 0.0 else 0.0
            append(" -cc=dark ${formatNumber(darkLow)} ${formatNumber(darkHigh)}")
        }
        job.bayerPattern?.let { pattern ->
            if (job.debayer) requireDebayerPattern(pattern)
            if (job.masterDark != null) append(" -cfa")
            if (job.masterFlat != null) append(" -equalize_cfa")
            if (job.debayer) append(" -debayer")
        }
        append("\n")
    }

    /**
     * The cosmetic-correction plan under Siril's rules.
     */
    private fun cosmeticPlan(
        settings: CosmeticCorrectionSettings,
        darkAvailable: Boolean
    ): CosmeticPlan = CosmeticPlan.plan(
        settings = settings,
        tool = CalibrationTool.SIRIL,
        hasMasterDark = darkAvailable,
        jobBinning = null
    )

    fun formatNumber(value: Double): String = formatSirilNumber(value)

    // MARK: - Stacking
    //
    // Each filter's range is stacked as a `-filter-included` subset: the script
    // unselects the whole sequence, then selects the range. A setting Siril
    // cannot express is reported by [stackingNotes].

    fun stackingConvertScript(
        project: String,
        settings: StackingSettings,
        workPath: Path,
        date: String,
        appVersion: String
    ): String = buildString {
        appendHeader(this, "stacking · convert ${sanitizeText(project)}", date, appVersion)
        append("cd \"").append(toForwardSlashes(workPath.resolve("in"))).append("\"\n")
        append("convert $project -out=..\n")
    }

    fun backgroundScript(
        project: String,
        settings: StackingSettings,
        workPath: Path,
        date: String,
        appVersion: String
    ): String = buildString {
        appendHeader(this, "stacking · background extraction ${sanitizeText(project)}", date, appVersion)
        append("cd \"").append(toForwardSlashes(workPath)).append("\"\n")
        append("seqsubsky $project ${backgroundDegree(settings)}\n")
    }

    fun registrationScript(
        project: String,
        settings: StackingSettings,
        workPath: Path,
        date: String,
        appVersion: String
    ): String = buildString {
        appendHeader(this, "stacking · registration ${sanitizeText(project)}", date, appVersion)
        append("cd \"").append(toForwardSlashes(workPath)).append("\"\n")
        append("register $project -2pass")
        // Siril needs at least four star pairs.
        settings.minStarPairs?.let { append(" -minpairs=").append(it.coerceAtLeast(4)) }
        if (settings.transformationMode != TransformModel.HOMOGRAPHY) {
            append(" -transf=").append(settings.transformationMode.sirilToken)
        }
        append("\n")
    }

    /**
     * `drizzle` must only be `true` with settings whose drizzle is on; otherwise
     * the script would drizzle at scale 1.
     */
    fun applyRegistrationScript(
        project: String,
        settings: StackingSettings,
        drizzle: Boolean,
        workPath: Path,
        date: String,
        appVersion: String
    ): String {
        require(!drizzle || settings.drizzle) {
            "stackApplyRegistration(drizzle = true) over settings whose drizzle is off: " +
                "drizzleFactor collapses to 1.0 there, so the script would drizzle at scale 1 " +
                "— all of the cost and none of the resampling. Pass the merged settings."
        }
        return buildString {
            appendHeader(this, "stacking · apply registration ${sanitizeText(project)}", date, appVersion)
            append("cd \"").append(toForwardSlashes(workPath)).append("\"\n")
            append("seqapplyreg $project")
            // The drizzle factor rides as `-scale=`; the kernel and pixel
            // fraction are emitted only for a drizzled run.
            if (drizzle) append(" -scale=${formatTwoDecimals(settings.effectiveDrizzleScale)}")
            append(" -framing=${settings.framingMode.sirilToken}")
            interpolationToken(settings.interpolationMode)?.let { append(" -interp=$it") }
            if (drizzle) {
                append(" -drizzle")
                append(" -pixfrac=${formatTwoDecimals(settings.drizzlePixfrac)}")
                append(" -kernel=${kernelToken(settings.drizzleKernelType)}")
            }
            append("\n")
        }
    }

    /**
     * One stack per range, each preceded by an `unselect` of the whole
     * sequence. [sequenceLength] is the unselect's end index, so it must cover
     * the highest frame index any range names.
     */
    fun integrationScript(
        project: String,
        ranges: List<StackFilterRange>,
        settings: StackingSettings,
        sequenceLength: Int,
        workPath: Path,
        date: String,
        appVersion: String
    ): String {
        require(ranges.isNotEmpty()) {
            "an integrate script with no filter ranges would unselect the sequence " +
                "and stack nothing"
        }
        require(sequenceLength >= ranges.maxOf { it.to }) {
            "sequenceLength ($sequenceLength) is below the highest stated index " +
                "(${ranges.maxOf { it.to }}) — the unselect would not clear the tail " +
                "and those frames would join every master"
        }
        return buildString {
            appendHeader(this, "stacking · integration ${sanitizeText(project)}", date, appVersion)
            append("cd \"").append(toForwardSlashes(workPath)).append("\"\n")
            for (range in ranges) {
                append("unselect $project 1 $sequenceLength\n")
                append("select $project ${range.from} ${range.to}\n")
                append("stack $project ${lightRejectionArgs(range.frameCount, settings)}")
                append(" -norm=addscale")
                // PixInsight-only weightings have no token and run on Siril's own (none).
                weightingToken(settings.weightingMode)?.let { append(" -weight=$it") }
                // Keep-best filters each range by its own weighted-FWHM threshold.
                if (settings.keepBestPercent in 1..99) {
                    range.keepBestMaxWfwhm?.let {
                        append(" -filter-wfwhm=").append("%.6f".format(Locale.ROOT, it))
                    }
                }
                append(" -filter-included")
                if (settings.framingMode == RegistrationMode.UNION) append(" -maximize")
                append(" -out=${range.outputName} -32b\n")
            }
        }
    }

    /** The background extraction degree clamped to Siril's 1–4 range. */
    private fun backgroundDegree(settings: StackingSettings): Int =
        settings.backgroundExtractionDegree.coerceIn(1, 4)

    fun lightRejectionArgs(frameCount: Int, settings: StackingSettings): String =
        when (val method = resolveLightRejection(frameCount, settings)) {
            RejectionAlgorithm.PERCENTILE_CLIP -> formatRejection(method, low = 0.20, high = 0.10)
            RejectionAlgorithm.SIGMA_CLIP, RejectionAlgorithm.WINSORIZED_SIGMA_CLIP ->
                formatRejection(method, low = 4.0, high = 3.0)
            RejectionAlgorithm.LINEAR_FIT -> formatRejection(method, low = 5.00, high = 3.50)
            RejectionAlgorithm.ESD -> formatRejection(method, low = 0.3, high = 0.05)
            RejectionAlgorithm.AUTO,
            RejectionAlgorithm.AVERAGED_SIGMA_CLIP,
            RejectionAlgorithm.RCR ->
                error("mappableLightsRejection returned a PixInsight-only algorithm: $method")
        }

    private fun resolveLightRejection(frameCount: Int, settings: StackingSettings): RejectionAlgorithm {
        val method = settings.resolveRejection(frameCount)
        return if (method in PIXINSIGHT_ONLY_REJECTIONS) {
            FlatIntegrationSettings.selectMethod(frameCount, forceSigma = false)
        } else method
    }

    /** The `-interp` word for a method Siril has, or null for one it has not. */
    fun interpolationToken(method: InterpolationMethod): String? = when (method) {
        InterpolationMethod.AUTO -> null
        InterpolationMethod.NEAREST_NEIGHBOR -> "nearest"
        InterpolationMethod.BILINEAR -> "linear"
        InterpolationMethod.BICUBIC_B_SPLINE -> null
        InterpolationMethod.BICUBIC_SPLINE -> "cubic"
        InterpolationMethod.LANCZOS3 -> null
        InterpolationMethod.LANCZOS4 -> "lanczos4"
        InterpolationMethod.LANCZOS5,
        InterpolationMethod.MITCHELL_NETRAVALI,
        InterpolationMethod.CATMULL_ROM_SPLINE,
        InterpolationMethod.CUBIC_B_SPLINE,
        InterpolationMethod.CARDINAL_QUINTIC_B_SPLINE -> null
    }

    fun weightingToken(weighting: WeightingMethod): String? =
        weighting.sirilToken.takeIf { weighting.sirilSupported }

    /** The `-kernel` word for a drizzle kernel. */
    fun kernelToken(kernel: ResampleKernel): String = when (kernel) {
        ResampleKernel.SQUARE -> "square"
        ResampleKernel.POINT -> "point"
        ResampleKernel.TURBO -> "turbo"
        ResampleKernel.GAUSSIAN -> "gaussian"
        ResampleKernel.LANCZOS2 -> "lanczos2"
        ResampleKernel.LANCZOS3 -> "lanczos3"
    }

    /** The solved image is saved next to the source, under its name without the extension. */
    fun plateSolveScript(image: Path, date: String, appVersion: String): String = buildString {
        append("# NightFront ").append(appVersion).append(" — plate solve, generated ").append(date).append("\n")
        append("requires 1.4.0\n")
        append("setext fit\n")
        append("set32bits\n")
        append("cd \"").append(toForwardSlashes(image.parent)).append("\"\n")
        append("load \"").append(toForwardSlashes(image.fileName)).append("\"\n")
        append("platesolve -noflip\n")
        append("save \"").append(toForwardSlashes(image.fileName.stripExtension())).append("\"\n")
    }

    private fun Path.stripExtension(): Path {
        val text = toString()
        val dot = text.lastIndexOf('.')
        return if (dot <= 0) this else Path.of(text.substring(0, dot))
    }

    /**
     * The stacking settings no Siril script line can carry, as notes for the
     * manifest.
     */
    fun stackingNotes(settings: StackingSettings, ranges: List<StackFilterRange>): List<String> {
        val notes = mutableListOf<String>()
        if (settings.weightingMode in UNSUPPORTED_WEIGHTING) {
            notes += "${settings.weightingMode.label} weighting is PixInsight-only — "
                .plus("this Siril stack integrated with Siril's own weighting (none)")
        }
        if (settings.interpolationMode in UNSUPPORTED_INTERPOLATION) {
            notes += "${settings.interpolationMode.label} interpolation does not exist in Siril — "
                .plus("this stack used Siril's own default")
        }
        if (settings.rigidTransformations) {
            notes += "Rigid transformations are PixInsight-only — this Siril stack fitted " +
                settings.transformationMode.label + ", which does not restrict scale"
        }
        if (settings.correctDistortion) {
            notes += "Distortion correction (${settings.distortionModelType.label}) is " +
                "PixInsight-only — this Siril stack applied the linear transform alone"
        }
        if (settings.frameSelectionEnabled) {
            notes += "Frame selection is PixInsight-only — this Siril stack integrated every frame"
        }
        settings.keepBestPercent.takeIf { it in 1..99 }?.let { percent ->
            notes += "Keep-best $percent% keeps each filter's best frames by " +
                "Siril's WEIGHTED FWHM from registration, not by " +
                "${settings.weightingMode.label} — the two engines keep different frames"
        }
        settings.minStarPairs?.let { pairs ->
            if (pairs < 4) notes += "Minimum star pairs $pairs is below Siril's floor — " +
                "this stack used 4"
        }
        val degree = backgroundDegree(settings)
        if (settings.normalizeFrames && degree != settings.backgroundExtractionDegree) {
            notes += "Background extraction degree ${settings.backgroundExtractionDegree} is outside Siril's 1–4 " +
                "range — this stack used " + degree
        }
        for (range in ranges) {
            val method = settings.resolveRejection(range.frameCount)
            if (method in PIXINSIGHT_ONLY_REJECTIONS) {
                val resolved = FlatIntegrationSettings.selectMethod(range.frameCount, forceSigma = false)
                notes += "${method.label} is PixInsight-only — ${range.filter} used Auto (${resolved.label})"
            }
        }
        return notes
    }

    fun unsupportedInterpolations(): Set<InterpolationMethod> = UNSUPPORTED_INTERPOLATION

    private fun appendHeader(builder: StringBuilder, description: String, date: String, appVersion: String) {
        builder.append("requires 1.4.0\n")
        builder.append("# NightFront ").append(sanitizeText(appVersion)).append(" — ").append(description)
            .append(" generated ").append(sanitizeText(date)).append(". Do not edit.\n")
        builder.append("setext fit\n")
        builder.append("set32bits\n")
    }

    private fun toForwardSlashes(path: Path): String = path.toString().replace('\\', '/')

    /** Keeps text on the script's comment line by flattening line breaks. */
    private fun sanitizeText(text: String): String = text.replace("\n", " ").replace("\r", " ")

    private fun formatTwoDecimals(value: Double): String = "%.2f".format(Locale.ROOT, value)

    /** Weightings Siril has no token for. */
    private val UNSUPPORTED_WEIGHTING: Set<WeightingMethod> =
        WeightingMethod.entries.filter { !it.sirilSupported }.toSet()

    /** Interpolation methods other than Auto that have no `-interp` word. */
    private val UNSUPPORTED_INTERPOLATION: Set<InterpolationMethod> =
        InterpolationMethod.entries.filter { it != InterpolationMethod.AUTO && interpolationToken(it) == null }.toSet()
}
