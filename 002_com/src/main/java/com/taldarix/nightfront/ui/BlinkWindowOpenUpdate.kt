package com.taldarix.nightfront.ui

import com.taldarix.nightfront.processing.FrameHeader
import com.taldarix.nightfront.processing.InboxMover
import com.taldarix.nightfront.processing.ProjectFolder
import com.taldarix.nightfront.processing.SortMode
import com.taldarix.nightfront.ui.components.BlinkFrame
import java.nio.file.Path

/** The blink window as [BlinkWindowOpener] opens it: the context it was opened in and the verdicts restored from the drafts. */
data class BlinkWindowOpenUpdate(
    val rig: RigView,
    val blinkProject: ProjectFolder,
    val blinkFolder: Path,
    val blinkOutputPath: Path,
    val blinkTargetLabel: String,
    val blinkFlag: Boolean,
    val blinkSortMode: SortMode,
    val blinkInboxHeaders: List<FrameHeader>,
    val blinkLocalHeaders: List<FrameHeader>,
    val blinkFrames: List<BlinkFrame>,
    val blinkInboxFrames: List<InboxMover.InboxFrame>,
    val blinkDecisions: Map<Path, InboxMover.Verdict>,
    val blinkLabelFormatter: (String) -> String,
) : BlinkReviewer.WindowUpdate
