package com.taldarix.nightfront.ui

import com.taldarix.nightfront.processing.FrameHeader
import com.taldarix.nightfront.processing.StackResultRecorder
import com.taldarix.nightfront.processing.StackingSettings
import com.taldarix.nightfront.processing.CalibrationTool
import java.nio.file.Path
import kotlin.jvm.internal.Ref

/**
 * Fold a finished stack into review: build the run result from the
 * recorder (if any), hand it with the frames and settings to
 * [BlinkReviewer.recordResult], then release the run through
 * [BlinkReviewer.finishStack].
 */
internal class StackRunCompletion(
    private val recorder: Ref.ObjectRef<StackResultRecorder?>,
    private val reviewer: BlinkReviewer,
    private val folder: Path,
    private val frames: Ref.ObjectRef<List<FrameHeader>>,
    private val settingsMap: Ref.ObjectRef<Map<String, String>>,
    private val stackSession: BlinkReviewer.StackSession,
    private val session: RunSession,
    private val rig: ProjectView,
    private val settings: StackingSettings,
    private val calibration: CalibrationTool,
    private val sourceDir: Path,
    private val outputRef: Ref.ObjectRef<Path?>,
) {
    fun runSuspend() {
        // The recorder may be absent. The result is then null and is passed as-is to both calls.
        val result = recorder.element?.buildRunResult()
        // The Ref elements are read here, at completion, so values the pipeline wrote into them
        // during the run are used. The result is recorded before the run is released.
        reviewer.recordResult(folder, result, frames.element, settingsMap.element, stackSession, session)
        // This receives the same result instance that recordResult saw.
        reviewer.finishStack(rig, folder, settings, calibration, sourceDir, result, outputRef.element, session)
    }
}
