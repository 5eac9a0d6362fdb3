package com.taldarix.nightfront.remote

import com.taldarix.nightfront.processing.CalibrationForm
import com.taldarix.nightfront.processing.RunFolders
import java.nio.file.Path

/**
 * What is needed to record one remote run: the rig and project folders,
 * the form of every light by entry path, the capture times, and the rig
 * and project ids.
 */
data class CalibrationIngestPlan(
    val rigFolderName: String,
    val projectFolderName: String,
    /** Entry path → form, for every light of the run. */
    val wantedForms: Map<Path, CalibrationForm>,
    /** Entry path → capture time (epoch millis). */
    val dateObsMillis: Map<Path, Long>,
    /** The owning rig's id, or null when none was sent. */
    val rigId: String?,
    /** The owning project's id, or null when none was sent. */
    val projectId: String?,
) {
    /**
     * Only the rig id and rig folder name carry over; the project folder, forms, capture times and
     * project id are left out of the result.
     */
    fun toIngestSession(): RunFolders = RunFolders(rigId, rigFolderName)
}
