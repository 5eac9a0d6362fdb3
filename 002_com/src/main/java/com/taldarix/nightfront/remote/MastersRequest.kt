/*
 * Bundles what a masters build needs: the calibration engine, the master build jobs, the flat
 * integration settings and the run folder.
 */
package com.taldarix.nightfront.remote

import com.taldarix.nightfront.processing.CalibrationTool
import com.taldarix.nightfront.processing.FlatIntegrationSettings
import com.taldarix.nightfront.processing.PixInsightScriptWriter
import java.nio.file.Path

/**
 * Taken by RunExecutor.executeMasters, which returns a MastersResult for it.
 */
data class MastersRequest(
    val engine: CalibrationTool,
    val groups: List<PixInsightScriptWriter.MasterBuildJob>,
    val flatIntegration: FlatIntegrationSettings,
    /** The run folder for this build. */
    val runDir: Path,
)
