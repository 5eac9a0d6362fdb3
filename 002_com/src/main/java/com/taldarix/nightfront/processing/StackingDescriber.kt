package com.taldarix.nightfront.processing

import java.math.BigDecimal

/**
 * Sets one pixel source's frame-selection limits on [override] (the default override when
 * null), leaving the rest of the override untouched.
 */
internal fun applyOverride(
    override: ProjectStackingOverride?,
    limits: List<FrameSelectionLimit>,
    pixelSource: PixelSource,
    names: Set<String>,
): ProjectStackingOverride {
    // A null override starts from the default, so the result is never null.
    val current = override ?: ProjectStackingOverride.DEFAULT
    val updated = replaceFrameLimits(current.frameSelectionLimits, limits, pixelSource, names)
    return current.copy(frameSelectionLimits = updated)
}

/**
 * Reads-modifies-writes [name]'s [ProjectStackingOverride] in [index]: applies [transform] to
 * the current entry (null if absent) and writes the result back, or removes the entry when
 * [transform] returns null or an [isEmpty][ProjectStackingOverride.isEmpty] override.
 */
internal fun updateOverride(
    index: ProcessingIndex,
    name: String,
    transform: (ProjectStackingOverride?) -> ProjectStackingOverride?,
): ProcessingIndex {
    val newEntry = transform(index.projectStacking[name])
    val newMap = index.projectStacking.toMutableMap()
    // An empty override is removed rather than stored, so the map keeps only entries that change
    // something.
    if (newEntry == null || newEntry.isEmpty) {
        newMap.remove(name)
    } else {
        newMap[name] = newEntry
    }
    return index.copy(projectStacking = newMap)
}

/** Which registration algorithm will run: without PixInsight, a kind with no PJSR name falls
 * back to [RegistrationKind.REFERENCE]. */
internal fun resolveKind(kind: RegistrationMode, pixInsight: Boolean): RegistrationMode =
    if (pixInsight || kind.pjsrName != null) kind else RegistrationMode.REFERENCE

/** Which drizzle shape will run: without PixInsight, a shape with no PJSR name falls back to
 * [DrizzleShape.SQUARE]. */
internal fun resolveShape(shape: ResampleKernel, pixInsight: Boolean): ResampleKernel =
    if (pixInsight || shape.pjsrName != null) shape else ResampleKernel.SQUARE

/** Which rejection method will run: with PixInsight, the methods in
 * [EngineDefaults.rejectionPicks] become [RejectionAlgorithm.AUTO]. */
internal fun resolveMethod(method: RejectionAlgorithm, pixInsight: Boolean): RejectionAlgorithm =
    if (pixInsight && method in EngineDefaults.rejectionPicks()) RejectionAlgorithm.AUTO
    else method

/** The distortion-correction half of the framing line. */
internal fun describeDistortion(settings: StackingSettings): String {
    if (!settings.correctDistortion) return "distortion correction off"
    val tolerance = formatDouble(settings.effectivePsfTolerance)
    return "distortion correction on, PSF tolerance $tolerance"
}

/** Formats [d] without float noise or locale effects (`0.30000000000000004` → `0.3`). */
internal fun formatDouble(d: Double): String =
    BigDecimal.valueOf(d).stripTrailingZeros().toPlainString()

/**
 * Builds the one-line-per-step [SettingsSummary] for [settings], resolving engine-gated picks
 * against [pixInsight].
 */
internal fun summarize(settings: StackingSettings, pixInsight: Boolean): SettingsSummary {
    // With PixInsight, interpolation methods in the engine's picks are labelled as the Siril
    // default instead of by name.
    val engineInterpolationDefault =
        pixInsight && settings.interpolationMode in EngineDefaults.interpolationPicks()
    val interpolationLabel =
        when {
            engineInterpolationDefault -> "Siril default"
            // The build note is added only without PixInsight.
            !pixInsight && settings.interpolationMode == InterpolationMethod.CARDINAL_QUINTIC_B_SPLINE ->
                "${settings.interpolationMode.label} (build 1718+, else Auto)"
            else -> settings.interpolationMode.label
        }
    val framing = buildString {
        append(resolveKind(settings.framingMode, pixInsight).label)
        append(" · ").append(interpolationLabel)
        // With PixInsight the registration transform is shown; otherwise the framing
        // transformation is shown.
        append(" · ").append(
            if (pixInsight) settings.transformationMode.label
            else settings.transformationMode.label
        )
        if (!pixInsight && settings.rigidTransformations) append(" · rigid")
        // Distortion correction is only reported when PixInsight is not used.
        if (!pixInsight) append(" · ").append(describeDistortion(settings))
    }
    // Branch order matters: with PixInsight the selection reads "PixInsight only" even when
    // selection is disabled.
    val frameSelection = when {
        pixInsight -> "PixInsight only"
        !settings.frameSelectionEnabled -> "off"
        // Any resolved mode other than MANUAL reads as automatic.
        LimitMode.fromId(settings.frameSelectionMode) == LimitMode.MANUAL ->
            "on · manual"
        else -> "on · automatic"
    }
    val normalization = if (settings.normalizeFrames) "on" else "off"
    val rejection = buildString {
        append(resolveMethod(settings.rejectionMethodType, pixInsight).label)
        append(" · ").append(settings.weightingMode.effectiveFor(pixInsight).label)
        // Large-scale rejection arms are listed only without PixInsight and only when one is on.
        if (!pixInsight) {
            val clusters = buildList {
                if (settings.largeScaleClipLow) add("low")
                if (settings.largeScaleClipHigh) add("high")
            }
            // With both arms on this appends " · large-scale low + high".
            if (clusters.isNotEmpty()) append(" · large-scale ").append(clusters.joinToString(" + "))
        }
    }
    val drizzle = if (!settings.drizzle) "off" else {
        // For example, a scale of 2 gives "on · x2 · " followed by the resolved shape label.
        val scale = "x${settings.effectiveDrizzleScale}"
        "on · $scale · ${resolveShape(settings.drizzleKernelType, pixInsight).label}"
    }
    // Plate solving and naming are listed with either engine, in this fixed order. When none
    // apply, a single "no post-processing" entry is used.
    val extras = listOfNotNull(
        // Autocrop is only listed when PixInsight is not used.
        "autocrop".takeIf { settings.autocrop && !pixInsight },
        "plate solve".takeIf { settings.plateSolve },
        "date + integration in names".takeIf { settings.nameMastersWithDateAndIntegration },
    ).ifEmpty { listOf("no post-processing") }
    return SettingsSummary(
        registration = framing,
        frameSelection = frameSelection,
        backgroundExtraction = normalization,
        integration = rejection,
        drizzle = drizzle,
        output = extras.joinToString(" · "),
    )
}
