package com.taldarix.nightfront.processing

import java.nio.file.Path

/**
 * Everything the app needs to know about the stacking backend, expressed
 * generically rather than in any single engine's terms.
 */
interface ProcessingEngine {
    /**
     * Produces the engine's capability set for a working-copy root.
     *
     * @param path The working-copy root.
     */
    fun openSession(path: Path): SirilCapabilities

    /**
     * Runs a stack and waits for it to finish.
     *
     * @param request Snapshot of everything a run needs.
     * @param onLine Called with every output line as it arrives.
     * @param isCancelled Polled during the run; returning true asks the run to stop.
     */
    fun runStack(
        request: PixInsightRunRequest,
        onLine: (String) -> Unit,
        isCancelled: () -> Boolean,
    ): RunOutcome

    /**
     * Siril stack entry point. Engines that do not support it throw
     * [UnsupportedOperationException].
     */
    fun runSirilStack(
        request: SirilStackRunRequest,
        onLine: (String) -> Unit,
        isCancelled: () -> Boolean,
        onProgress: (String) -> Unit,
    ): StackRunState =
        throw UnsupportedOperationException(
            "${this::class.simpleName} does not run Siril stacks — only LiveEngineProcesses does",
        )

    /**
     * Runs a Siril stack. [onProgress] receives progress lines separately from [onLine];
     * by default they are ignored.
     */
    fun runSiril(
        request: SirilRunRequest,
        onLine: (String) -> Unit,
        isCancelled: () -> Boolean,
        onProgress: (String) -> Unit = { _ -> },
    ): RunOutcome
}
