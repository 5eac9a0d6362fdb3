/*
 * Bundles the frames, reference frame, output locations and settings for one run.
 */
package com.taldarix.nightfront.processing

import java.nio.file.Path

data class NormalizationRun(
	val frames: List<Path>,
	val referenceFrame: Path,
	val outputDirectory: Path,
	val resultPath: Path,
	val settings: StackingSettings,
)
