package com.taldarix.nightfront.remote

import com.taldarix.nightfront.processing.Debayering
import com.taldarix.nightfront.processing.RecordedMasters
import com.taldarix.nightfront.processing.RigRunFolders
import java.nio.file.Path

/**
 * The run-shaped half of an ingest input: everything that is not per file.
 *
 * @property rigId the rig's name, or null.
 * @property projectId the destination project group, null = unassigned.
 */
public data class CalibrationIngestPlan(
    public val rigFolderName: String,
    public val projectFolderName: String,
    public val wantedForms: Map<Path, Debayering>,
    public val dateObsMillis: Map<Path, Long>,
    public val rigId: String?,
    public val projectId: String?,
    public val masters: Map<Path, RecordedMasters>,
    public val resample: Map<Path, Int>,
) {
    /** The run folder structure built from the rig id and rig folder name. */
    public fun buildEngine(): RigRunFolders = RigRunFolders(rigId, rigFolderName)
}
