package com.taldarix.nightfront.remote

import com.taldarix.nightfront.processing.StageResult

/** Where a run's output goes: its log lines, its warnings and each finished stage. */
interface LogSink {
    fun onMessage(message: String)

    /** A warning; by default logged as a line. */
    fun onWarning(message: String) = onMessage(message)

    /** A finished stage; by default not kept. */
    fun onStageComplete(stage: String, result: StageResult) {}

    /** A standing status line, null to clear it; by default not shown. */
    fun setStatus(status: String?) {}

    /** A line for the run's log; by default a message. */
    fun log(line: String) = onMessage(line)
}
