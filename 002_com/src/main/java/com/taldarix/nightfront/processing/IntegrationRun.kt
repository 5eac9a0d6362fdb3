package com.taldarix.nightfront.processing

import java.nio.file.Path

/**
 * The integration job for one group of a single filter.
 *
 * @property filter the group's filter name
 * @property frames the frames to stack
 * @property outputPath where the master is written
 * @property resultPath where the integration result is written
 * @property settings the stacking settings for this group
 * @property rejectionMapPath where the rejection maps are written, or null
 *   when none are written
 * @property capabilities what the installed PixInsight build supports
 */
data class IntegrationRun(
    val filter: String,
    val frames: List<IntegrationFrame>,
    val outputPath: Path,
    val resultPath: Path,
    val settings: StackingSettings,
    val rejectionMapPath: Path?,
    val capabilities: PixInsightCapabilities,
)
