package com.taldarix.nightfront.ui

import com.taldarix.nightfront.processing.StackResultRecorder
import com.taldarix.nightfront.processing.StageResult
import com.taldarix.nightfront.remote.LogSink

/**
 * The stacking pipeline's log sink: forwards log lines to the run session
 * and records every completed stage's result.
 */
internal class StageListener(
    private val session: RunSession,
    private val recorder: StackResultRecorder,
) : LogSink {
    override fun onMessage(message: String) {
        session.appendRecent(message)
    }

    /**
     * Warnings are appended as lines, while ordinary messages go through appendRecent.
     */
    override fun onWarning(message: String) {
        session.appendLine(message)
    }

    override fun onStageComplete(
        stage: String,
        result: StageResult,
    ) {
        // Each completed stage goes to the session first, then to the recorder, so both see every
        // stage.
        session.recordStage(stage, result)
        recorder.addStageResult(result)
    }
}
