/*
 * Implements the processing engine by forwarding each call unchanged to SirilRunner or
 * PixInsightRunner, keeping no state of its own.
 */
package com.taldarix.nightfront.processing

import java.nio.file.Path

/** Default [ProcessingEngine]: delegates directly to the real runners. */
object DefaultProcessorFactory : ProcessingEngine {
    /**
     * A session opens by probing the configured Siril binary, and the probed capabilities are
     * returned.
     */
    override fun openSession(configuredPath: Path): SirilCapabilities = SirilRunner.probeBinary(configuredPath)

    override fun runSirilStack(
        request: SirilStackRunRequest,
        onLine: (String) -> Unit,
        isCancelled: () -> Boolean,
        onCallback: (String) -> Unit,
    ): StackRunState = SirilRunner.runStack(request, onLine, isCancelled, onCallback)

    /**
     * The generic runStack goes to PixInsight, while Siril stacking uses runSirilStack.
     */
    override fun runStack(request: PixInsightRunRequest, onLine: (String) -> Unit, isCancelled: () -> Boolean): RunOutcome =
        PixInsightRunner.runPixInsight(request, onLine, isCancelled)

    /**
     * Siril batch runs return a RunOutcome, unlike Siril stacking.
     */
    override fun runSiril(
        request: SirilRunRequest,
        onLine: (String) -> Unit,
        isCancelled: () -> Boolean,
        onCallback: (String) -> Unit,
    ): RunOutcome = SirilRunner.runBatch(request, onLine, isCancelled, onCallback)
}
