package com.taldarix.nightfront.processing

import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlin.io.path.exists
import kotlin.io.path.readLines
import kotlin.io.path.readText
import kotlinx.serialization.json.Json

/**
 * Runs PixInsight as a child process with `-r=<script>` and `--force-exit`, then reads
 * back the JSON report the generated script wrote.
 *
 * The written result file is trusted over the process exit code, and a watchdog kills
 * PixInsight when it does not finish within the request's timeout.
 */
object PixInsightRunner {
  /**
   * Unknown report fields are ignored, so a script that writes extra keys still parses.
   */
  private val json =
      Json {
        ignoreUnknownKeys = true
        isLenient = true
      }

  /**
   * Checks [path] as a PixInsight executable. Returns a message if it can't be used, a
   * warning starting with "⚠️" if it can be used anyway, or null if it is fine.
   */
  fun executableStatus(path: Path?): String? {
    if (path == null || path.toString().isBlank()) {
      return "No PixInsight executable is set. Use Browse… in App settings › Paths."
    }
    AppBundles.missingProgramMessage(path, AppBundles.pixInsightNames, "PixInsight")?.let {
      return it
    }
    return validateExecutable(resolveExecutable(path))
  }

  /** Resolve a bundle selection to the program inside it. */
  fun resolveExecutable(path: Path): Path =
      AppBundles.findProgramInBundle(path, AppBundles.pixInsightNames) ?: path

  private fun validateExecutable(path: Path): String? {
    val file = path.toFile()
    if (!file.exists()) return "There is no file at $path any more."
    if (file.isDirectory) return "$path is a folder — pick the PixInsight executable inside it."

    val capabilities = PixInsightCapabilities.fromPath(path)
    // A too-old version blocks before the name and version warnings.
    capabilities.getVersionTooOldMessage()?.let { return it }

    val isPixInsight = file.name.contains("pixinsight", ignoreCase = true)

    return when {
      !isPixInsight ->
          "⚠️ $path doesn't look like a PixInsight executable — continuing anyway."

      // Without a readable version the 1.9.4 settings are used.
      capabilities.version == null ->
          "⚠️ PixInsight's version can't be read, so it runs with 1.9.4 settings."

      else -> null
    }
  }

  /**
   * Launches PixInsight and waits for it with a watchdog.
   *
   * [onMessage] receives short progress lines. [isCancelled] is polled every 250 ms —
   * returning true force-kills the PixInsight process tree and returns [RunOutcome.Cancelled].
   */
  fun runPixInsight(
      request: PixInsightRunRequest,
      onMessage: (String) -> Unit,
      isCancelled: () -> Boolean,
  ): RunOutcome {
    // Only a message without the "⚠️" prefix stops the launch; warnings are passed on and the run
    // goes ahead.
    executableStatus(request.exe)?.let { status ->
      if (!status.startsWith("⚠️")) return RunOutcome.NotStarted(status)
      onMessage(status)
    }

    val pixinsightExe = resolveExecutable(request.exe).toFile()

    val process =
        try {
          // The log's folder must exist before redirectOutput opens the file, or start() throws
          // and the run ends as NotStarted.
          request.log.parent?.let { Files.createDirectories(it) }
          // PixInsight's stderr is merged into the same log, and it runs from the executable's own
          // folder.
          ProcessBuilder(
                  listOf(
                      pixinsightExe.absolutePath,
                      "-n",
                      "--automation-mode",
                      "-r=${request.script.toForwardSlashes()}",
                      "--force-exit",
                  ))
              .directory(pixinsightExe.absoluteFile.parentFile)
              .redirectErrorStream(true)
              .redirectOutput(request.log.toFile())
              .start()
        } catch (e: Exception) {
          return RunOutcome.NotStarted(
              "Could not start $pixinsightExe: ${e.message ?: "unknown error"}")
        }

    // nanoTime is monotonic, so changing the wall clock neither shortens nor stretches the
    // timeout.
    val deadline = System.nanoTime() + request.timeout.toNanos()
    while (!process.waitFor(250, TimeUnit.MILLISECONDS)) {
      if (isCancelled()) {
        killProcessTree(process)
        onMessage("Cancelled — PixInsight was force-killed.")
        // Whatever report the script wrote before the kill is still handed back.
        return RunOutcome.Cancelled(readResult(request.result))
      }
      // isAlive is checked again because the process may have exited just after waitFor timed out.
      if (System.nanoTime() >= deadline && process.isAlive) {
        killProcessTree(process)
        val reason =
            "PixInsight did not finish within ${request.timeout} — a wrong -r path makes it " +
                "sit open; see docs/pixinsight-cli-notes.md"
        onMessage(reason)
        return RunOutcome.Failed(
            reason = reason,
            exitCode = null,
            logTail = readLastLines(request.log),
            partial = readResult(request.result),
        )
      }
    }

    // The process has already exited here, so this returns the exit code at once.
    val exitCode = process.waitFor()
    val result = readResult(request.result)

    return when {
      // A readable report wins even when the exit code is non-zero.
      result != null -> RunOutcome.Completed(result, exitCode)
      // The caller parses the result file itself; it only has to exist.
      request.resultIsCallerParsed && request.result.exists() ->
          RunOutcome.FinishedUnparsed(exitCode)
      else ->
          RunOutcome.Failed(
              reason = "PixInsight exited ($exitCode) but ${request.result.fileName} is missing " +
                  "or unreadable.",
              exitCode = exitCode,
              logTail = readLastLines(request.log),
          )
    }
  }

  /**
   * Force-kills `process` and all of its descendants.
   *
   * Descendants are snapshotted and force-killed *before* the root. Every step is
   * best-effort: a failure to kill must never itself throw.
   */
  fun killProcessTree(process: Process) {
    // The snapshot is taken before the root dies, while its children are still listed under it.
    val descendants = runCatching { process.descendants().toList() }.getOrDefault(emptyList())
    descendants.forEach { runCatching { it.destroyForcibly() } }
    process.destroyForcibly()
    // Wait briefly for the root and its descendants to exit.
    runCatching { process.waitFor(5, TimeUnit.SECONDS) }
    descendants.forEach {
      runCatching { it.onExit().get(5, TimeUnit.SECONDS) }
    }
  }

  /** Parses the result file a generated script wrote, or null if it is missing/unreadable. */
  fun readResult(path: Path): RunResult? {
    if (!path.exists()) return null
    // Any read or decode error gives null, the same as a missing file.
    return runCatching { json.decodeFromString(RunResult.serializer(), path.readText()) }
        .getOrNull()
  }

  private fun readLastLines(path: Path, count: Int = 20): List<String> =
      if (path.exists()) runCatching { path.readLines() }.getOrDefault(emptyList()).takeLast(count)
      else emptyList()

  /**
   * A path like C:\x\run.js becomes C:/x/run.js for the -r argument.
   */
  private fun Path.toForwardSlashes(): String = toString().replace('\\', '/')
}
