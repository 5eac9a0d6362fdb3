package com.taldarix.nightfront.processing

import java.nio.file.Path

/**
 * The inputs to one drizzle integration run.
 */
data class DrizzleIntegrationRun(
    val filter: String,
    val drizzleData: List<Path>,
    val normalizationData: List<Path>,
    val outputPath: Path,
    val resultPath: Path,
    val settings: StackingSettings,
    val cfaPattern: String?,
)
