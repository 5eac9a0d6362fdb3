package com.taldarix.nightfront.skymap

import java.nio.file.Path

/**
 * Starts a process whose stdout+stderr are merged into [output] (a file).
 */
fun interface ProcessStarter {
    fun start(command: List<String>, output: Path): RunningProcess

    companion object {
        /**
         * Merging stderr into the same file means one read of [output] captures everything the
         * tool printed.
         */
        val Platform: ProcessStarter = ProcessStarter { command, output ->
            ProcessBuilder(command)
                .redirectErrorStream(true)
                .redirectOutput(output.toFile())
                .start()
                .let(::JavaRunningProcess)
        }
    }
}
