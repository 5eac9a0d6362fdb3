package com.taldarix.nightfront.remote

import com.taldarix.nightfront.processing.StackGroupExecution
import com.taldarix.nightfront.processing.StackRunRequest

/**
 * isCancelled is a function rather than a flag, so the current cancellation state can be read
 * while work is running. onGroup defaults to doing nothing.
 */
interface RunExecutor {
    /** Handles a calibration [request], logging to [logSink]. */
    fun execute(
        request: CalibrateRequest,
        logSink: LogSink,
        isCancelled: () -> Boolean,
    ): CalibrateResult

    /** Handles a stack [request]; [onGroup] is told about each source group. */
    fun executeStack(
        request: StackRunRequest,
        logSink: LogSink,
        isCancelled: () -> Boolean,
        onGroup: (StackGroupExecution) -> Unit = { },
    ): RunState

    /** Handles a master calibration build [request], logging to [logSink]. */
    fun executeMasters(
        request: MastersRequest,
        logSink: LogSink,
        isCancelled: () -> Boolean,
    ): MastersResult
}
