package com.taldarix.nightfront.processing

import java.nio.file.Path

/**
 * Tracks which frames PixInsight failed on, keyed by input [Path].
 */
class FailureTracker {

    private data class State(val error: String, val frameSpecific: Boolean)

    /**
     * Insertion order keeps each path at its first failure's position, even when later updates
     * replace its state.
     */
    private val failures = LinkedHashMap<Path, State>()

    /**
     * Update failure state from [results]. [jobs] supplies each
     * job's console log, used to decide whether a failure is frame-specific.
     */
    fun updateFailures(results: List<FrameResult>, jobs: List<ResultParser.JobConsole>) {
        val consoleErrors = jobs.map { ResultParser.parseCalibrationLog(it.console) }
        val okKeys = results.filter { it.ok }
            .map { ResultParser.normalizePath(it.input) }.toHashSet()
        val targetCounts = consoleErrors
            .flatMap { it.targets }
            .groupingBy { it }
            .eachCount()
        val repeatedTargets = targetCounts
            .filterValues { it > 1 }.keys
        /**
         * Targets named by more than one log are not counted as ok evidence for another frame.
         */
        val okFrames = okKeys - repeatedTargets

        for (result in results) {
            val path = try {
                Path.of(result.input)
            } catch (e: Throwable) {
                // Inputs that are not valid paths cannot be keyed, so they are skipped.
                continue
            }
            // Any ok result with the same normalized path clears this one, so duplicate entries
            // agree.
            val isOk = result.ok || ResultParser.normalizePath(result.input) in okKeys
            if (isOk) {
                failures.remove(path)
                continue
            }
            // Cancelled runs say nothing about the frame, so earlier state is kept.
            if (result.error?.startsWith("cancelled") == true) {
                continue
            }
            val isFrameSpecific = isFrameAffected(
                ResultParser.normalizePath(result.input),
                consoleErrors,
                okFrames,
            )
            failures[path] = State(
                error = result.error.takeUnless { it.isNullOrBlank() } ?: "no reason recorded",
                frameSpecific = isFrameSpecific || failures[path]?.frameSpecific == true,
            )
        }
    }

    /** Frame-specific failures as a path -> error-message map. */
    fun getFrameErrors(): Map<Path, String> =
        failures.filterValues { it.frameSpecific }.mapValues { it.value.error }

    companion object {
        // Matches path-like tokens, so errors that differ only in file paths read the same.
        private val PATH_PATTERN = Regex("""[^\s'"]*[/\\][^\s'"]*""")

        /**
         * True when some console log lists errors for the frame [error], did not fail
         * writing it, saw another of its targets come out ok, and has no other frame
         * whose errors read the same as this frame's.
         */
        private fun isFrameAffected(
            error: String,
            consoleErrors: List<ResultParser.ConsoleErrors>,
            okFrames: Set<String>,
        ): Boolean {
            for (console in consoleErrors) {
                val byFrame = console.byFrame

                val thisErrorList = byFrame[error] ?: continue
                if (thisErrorList.isEmpty()) {
                    continue
                }
                if (error in console.failedWriting) {
                    continue
                }
                // Without another ok target in this log, the failure is not tied to this frame.
                if (console.targets.none { it != error && it in okFrames }) {
                    continue
                }
                var matches = false
                for ((frame, errorList) in byFrame) {
                    if (frame == error) {
                        continue
                    }

                    // An error that reads the same on another frame points to a shared cause, not
                    // this frame.
                    if (errorList.any { otherError ->
                            thisErrorList.any { thisFrameError ->
                                sameErrorText(thisFrameError, otherError)
                            }
                        }) {
                        matches = true
                        break
                    }
                }
                if (!matches) {
                    return true
                }
            }
            return false
        }

        fun sameErrorText(a: String, b: String): Boolean =
            a.normalize() == b.normalize()

        private fun String.normalize(): String =
            PATH_PATTERN.replace(this, "<path>").trim().lowercase()

        fun cleanError(raw: String): String {
            val prefix = "PixInsight produced no calibrated output for this frame"
            if (!raw.startsWith(prefix)) {
                return raw.trim()
            }
            // "PixInsight produced no calibrated output for this frame. PixInsight: bad flat"
            // becomes "bad flat".
            val detail = raw.removePrefix(prefix).trimStart('.', ' ').removePrefix("PixInsight:").trim()
            return if (detail.isEmpty()) raw.trim() else detail
        }
    }
}
