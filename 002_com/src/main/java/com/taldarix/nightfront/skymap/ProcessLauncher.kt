package com.taldarix.nightfront.skymap

import java.nio.file.Path

/**
 * Starts a command as a separate OS process with its terminal output sent to a single
 * [output] file, and returns a [RunningProcess] to monitor and stop it.
 *
 * This seam keeps callers independent of `java.lang.Process`, so the launch logic can
 * be tested with a fake launcher. The default implementation uses `ProcessBuilder`.
 */
fun interface ProcessLauncher {

    /**
     * Launches [command] as a separate process.
     *
     * @param command the command and its arguments, already ordered executable-first.
     * @param output the single file that captures the process's terminal output (stdout
     *   and stderr together).
     * @return the launched process.
     */
    fun start(command: List<String>, output: Path): RunningProcess

    /**
     * stderr is merged into stdout so both land in the single output file; redirectOutput(File)
     * truncates an existing file, so each start replaces the previous contents.
     */
    companion object {
        /** The default launcher backed by `ProcessBuilder`. */
        val DEFAULT: ProcessLauncher = ProcessLauncher { command, output ->
            val process = ProcessBuilder(command)
                .redirectErrorStream(true)
                .redirectOutput(output.toFile())
                .start()
            JavaRunningProcess(process)
        }
    }
}
