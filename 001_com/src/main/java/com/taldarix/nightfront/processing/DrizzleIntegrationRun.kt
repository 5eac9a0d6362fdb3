package com.taldarix.nightfront.processing

import java.nio.file.Path

/**
 * One drizzle-integration run: the drizzle data of a single filter, together with the
 * output and result locations and the stacking settings to apply.
 */
public data class DrizzleIntegrationRun(
    val filter: String,
    val drizzleData: List<Path>,
    /** Optional normalisation data; empty by default. */
    val normalizationData: List<Path> = emptyList(),
    val outputPath: Path,
    val resultPath: Path,
    val settings: StackingSettings = StackingSettings(),
    /** Sensor CFA pattern, or null when none is given. */
    val cfaPattern: String? = null,
)
