package com.taldarix.nightfront.processing

import com.taldarix.nightfront.model.CameraControls
import java.nio.file.Path

/**
 * A group of calibration frames of one [kind] that produces one master.
 *
 * @property kind which calibration input this group serves.
 * @property key the grouping key (see [MasterGroupKey]).
 * @property frames the headers in this group.
 * @property proposedFileName proposed name for the master.
 * @property calibrateWith the [ResolvedMaster] this group is calibrated with, or `null`.
 * @property warnings non-fatal notes.
 * @property blocked a human-readable reason this group cannot be built, or `null`.
 * @property libraryMasterFiles the library master files related to this group.
 */
data class MasterGroup(
    val kind: FrameKind,
    val key: MasterGroupKey,
    val frames: List<FrameHeader>,
    val proposedFileName: String,
    val calibrateWith: ResolvedMaster?,
    val warnings: List<String>,
    val blocked: String?,
    val libraryMasterFiles: List<Path>,
    /** The camera this group was built for. */
    val camera: CameraControls,
) {
    /** `true` when the group can be built (no blocking condition). */
    val isUnblocked: Boolean get() = blocked == null

    /** This group's resolved identity, built from [key], [frames] and [camera]. */
    val fileName: IgnoredNames.Group get() = key.buildFileName(kind, frames, camera)
}
