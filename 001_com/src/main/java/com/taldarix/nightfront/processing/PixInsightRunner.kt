package com.taldarix.nightfront.processing

import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json

/**
 * Process orchestration for one PixInsight CLI run: validate the executable,
 * start the process, poll it for stop and timeout, and read the result file.
 * The process work is blocking; callers cancel through the stopped flag
 * polled here.
 */
object PixInsightRunner {

    private val json = Json {
        c(true)
        d(true)
    }

    /**
     * Lightweight check of the PixInsight executable path: `null` is valid,
     * a leading ⚠️ is a non-blocking warning, anything else blocks.
     */
    fun validateExecutable(exe: Path?): String? = when {
        // Checks run from cheapest to most specific. A blank path string counts as unset.
        exe == null || exe.toString().isBlank() ->
            "No PixInsight executable is set. Use Browse… in App settings › Paths."
        !exe.toFile().exists() ->
            "There is no file at $exe any more."
        exe.toFile().isDirectory ->
            "$exe is a folder — pick the PixInsight executable inside it."
        !exe.toFile().name.contains("pixinsight", ignoreCase = true) ->
            "⚠️ $exe doesn't look like a PixInsight executable — continuing anyway."
        else -> null
    }

    fun runPixInsight(
        request: PixInsightRunRequest,
        onLog: (String) -> Unit,
        isStopped: () -> Boolean,
    ): RunOutcome {
        // A ⚠️ warning is logged and the run continues. Any other problem returns before a process
        // is started.
        validateExecutable(request.exe)?.let { problem ->
            if (problem.startsWith("⚠️")) onLog(problem) else return RunOutcome.Failed(problem)
        }
        val exe = request.exe.toFile()
        val process = try {
            // Creating the parent directory lets the redirected log file be opened at start.
            request.log.parent?.let { Files.createDirectories(it) }
            // Process output (stdout and stderr) goes to the request's log file.
            ProcessBuilder(
                listOf(
                    exe.absolutePath, "-n", "--automation-mode",
                    "-r=${toForwardSlashes(request.script)}",
                    "--force-exit",
                ),
            )
                .directory(exe.absoluteFile.parentFile)
                .redirectErrorStream(true)
                .redirectOutput(request.log.toFile())
                .start()
        } catch (e: Exception) {
            return RunOutcome.Failed("Could not start $exe: ${e.message ?: "unknown error"}")
        }
        // nanoTime is monotonic, so wall-clock changes do not move the deadline. The timeout
        // starts after the process has started.
        val deadline = System.nanoTime() + request.timeout.toNanos()
        var exitCode: Int?
        while (true) {
            // The 250 ms wait bounds how late stop and timeout react. Exit is checked first, so a
            // process that ended within the poll is reported as finished even if a stop was
            // requested.
            if (process.waitFor(250, TimeUnit.MILLISECONDS)) {
                exitCode = process.exitValue()
                break
            }
            if (isStopped()) {
                process.destroyForcibly()
                val msg = "Cancelled — PixInsight was force-killed."
                onLog(msg)
                // The script may already have written a report, so it is still read. It is null if
                // absent or unparsable.
                return RunOutcome.Stopped(result = readRunResult(request.result))
            }
            if (System.nanoTime() >= deadline) {
                process.destroyForcibly()
                val msg = "PixInsight did not finish within ${request.timeout} — a wrong -r path makes it sit open; see docs/pixinsight-cli-notes.md"
                onLog(msg)
                return RunOutcome.Incomplete(
                    message = msg,
                    exitCode = null,
                    logTail = readLogTail(request.log),
                    result = readRunResult(request.result),
                )
            }
        }
        // A parsed report wins over any exit code, including a nonzero one.
        val result = readRunResult(request.result)
        return when {
            result != null -> RunOutcome.Finished(result, exitCode)

            // Caller-parsed results are left to the caller; a file that is
            // absent stays an Incomplete because there is nothing to hand over.
            request.resultIsCallerParsed && Files.exists(request.result) ->
                RunOutcome.Unparsed(exitCode)

            else -> RunOutcome.Incomplete(
                message = "PixInsight exited ($exitCode) but ${request.result.fileName} is missing or unreadable.",
                exitCode = exitCode,
                logTail = readLogTail(request.log),
            )
        }
    }

    /**
     * An absent file, a read error or a parse failure all return null.
     */
    fun readRunResult(path: Path): RunResult? {
        if (!Files.exists(path)) return null
        return runCatching {
            json.decodeFromString(RunResult.serializer(), Files.readString(path))
        }.getOrNull()
    }

    private fun readLogTail(path: Path, count: Int = 20): List<String> {
        if (!Files.exists(path)) return emptyList()
        // A read failure yields an empty tail rather than an error.
        val lines = runCatching { Files.readAllLines(path) }.getOrDefault(emptyList())
        return lines.takeLast(count)
    }

    /** Formats the script path for the CLI `-r=` argument with forward slashes. */
    private fun toForwardSlashes(path: Path): String = path.toString().replace('\\', '/')

}
