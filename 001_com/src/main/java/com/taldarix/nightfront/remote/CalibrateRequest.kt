package com.taldarix.nightfront.remote

import com.taldarix.nightfront.processing.CalibrationEngine
import com.taldarix.nightfront.processing.CalibrationJob
import com.taldarix.nightfront.processing.RunFolders
import java.nio.file.Path

/**
 * A complete remote calibration request: the engine, the jobs, the output
 * root, the cosmetic source, the run folders and the owning project.
 */
data class CalibrateRequest(
    val engine: CalibrationEngine,
    val jobs: List<CalibrationJob>,
    val outputRoot: Path,
    val cosmetic: CosmeticSource,
    val runFolders: RunFolders,
    val projectFolderName: String,
    /** The owning project's id, or null when none was sent. */
    val projectId: String? = null,
) {
    /** The total number of items across all jobs. */
    fun countItems(): Int = jobs.sumOf { it.lights.size }
}
