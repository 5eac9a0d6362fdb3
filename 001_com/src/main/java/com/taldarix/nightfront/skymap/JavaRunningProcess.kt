/*
 * Adapts a java.lang.Process to RunningProcess, with millisecond waits and forced teardown of the
 * whole tree.
 */
package com.taldarix.nightfront.skymap

import java.util.concurrent.TimeUnit

internal class JavaRunningProcess(
    private val process: Process,
) : RunningProcess {
    override fun waitFor(timeoutMillis: Long): Boolean =
        process.waitFor(timeoutMillis, TimeUnit.MILLISECONDS)

    override val exitCode: Int
        get() = process.exitValue()

    override fun destroyTree() {
        // Kill the descendants first, then the process itself.
        process.descendants().forEach { it.destroyForcibly() }
        process.destroyForcibly()
        // Waits briefly for the kill to finish and ignores the result.
        process.waitFor(5, TimeUnit.SECONDS)
    }
}
