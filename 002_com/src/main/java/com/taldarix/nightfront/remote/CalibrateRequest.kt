package com.taldarix.nightfront.remote

import com.taldarix.nightfront.processing.CalibrationJob
import com.taldarix.nightfront.processing.CalibrationTool
import com.taldarix.nightfront.processing.LightCheckMode
import com.taldarix.nightfront.processing.RigRunFolders
import java.nio.file.Path

/**
 * Everything a calibrate request needs, as data the façade turns into request parts.
 *
 * @property engine the calibration engine the request targets.
 * @property jobs the calibration groups.
 * @property outputRoot the desktop-side folder the return stages under.
 * @property cosmetic where the cosmetic-correction input comes from.
 * @property runFolders the operator's structure choice, rig id plus run folder.
 * @property projectFolderName the project folder's leaf name.
 * @property levelGate the gate this run honors.
 * @property projectId the master project group, or null when calibration runs unassigned.
 * @property photometry whether to write the per-job masters.
 * @property integerResample the integer resample block; 1 is pixel-exact.
 */
public data class CalibrateRequest(
    public val engine: CalibrationTool,
    public val jobs: List<CalibrationJob>,
    public val outputRoot: Path,
    public val cosmetic: CosmeticSource,
    public val runFolders: RigRunFolders,
    public val projectFolderName: String,
    public val levelGate: LightCheckMode,
    public val projectId: String? = null,
    public val photometry: Boolean = false,
    public val integerResample: Int = 1,
) {
    /** The frame total across all jobs. */
    public val totalFrameCount: Int get() = jobs.sumOf { it.lights.size }
}
