package com.taldarix.nightfront.ui

import com.taldarix.nightfront.processing.Association
import com.taldarix.nightfront.processing.CalibrationPlanner2
import com.taldarix.nightfront.processing.FileNameScanner
import com.taldarix.nightfront.processing.FrameHeader
import com.taldarix.nightfront.processing.FrameReconciler
import com.taldarix.nightfront.processing.ProjectFolder
import com.taldarix.nightfront.processing.ProjectMatcher
import com.taldarix.nightfront.processing.ResolvedMaster
import com.taldarix.nightfront.processing.StackUnit
import java.nio.file.Path

/**
 * An immutable snapshot of one project as shown in the view: the rig and folder it belongs to,
 * its lights (accepted, rejected and from the inbox), its local masters, its [associations],
 * its counts and the stacking state.
 */
data class ProjectView(
    val rig: RigView,
    val folder: ProjectFolder,
    val match: ProjectMatcher.ProjectMatch,
    val targetLabel: String?,
    val lights: List<FrameHeader>,
    val rejectedLights: List<FrameHeader> = emptyList(),
    val inboxLights: List<FrameHeader> = emptyList(),
    val localMasters: List<ResolvedMaster>,
    val associations: List<Association>,
    val onlineOnly: Int,
    val failed: Int,
    val onlineOnlyLights: Int = 0,
    /** The stacking run plan; null when none was computed. */
    val sessionPlan: CalibrationPlanner2.Plan? = null,
    /** The panel listing for this project; null when none is known. */
    val panelFolders: FileNameScanner.Listing? = null,
    /** This project's reconciled stacks; empty by default. */
    val stackedReconciled: FrameReconciler.Reconciled = FrameReconciler.Reconciled.empty(),
    /** Stack units keyed by stack path. */
    val stackUnits: Map<Path, StackUnit> = emptyMap(),
) {

    /** Lights counted per filter, in order of first appearance. A light without a filter counts under "?". */
    fun countLightsByLabel(): Map<String, Int> =
        lights.groupingBy { it.filter ?: "?" }.eachCount()
}
