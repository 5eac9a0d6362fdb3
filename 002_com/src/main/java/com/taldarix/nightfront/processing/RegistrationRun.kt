package com.taldarix.nightfront.processing

import java.nio.file.Path

/**
 * One registration invocation: the frames to register, the reference to align
 * them to, and where the registered files land.
 */
data class RegistrationRun(
    val frames: List<Path>,
    val referenceFrame: Path,
    val outputDirectory: Path,
    val resultPath: Path,
    val generateDrizzleData: Boolean,
    val settings: StackingSettings,
    val capabilities: PixInsightCapabilities,
)
