package com.taldarix.nightfront.ninalog

/**
 * Canonical NINA log names.
 *
 * Public API:
 * - [normalizeLogName] — the canonical name for a conforming log file, or null when it isn't one.
 */
object LogFileNames {

    /** A conforming NINA log name: `yyyyMMdd-HHmmss-<ipv4>.<pid>-HHmmss[ (counter)].log`. */
    private val logFilePattern = Regex(
        """^(\d{8}-\d{6})-(\d+\.\d+\.\d+\.\d+)\.(\d+)-(\d{6})(?:\s*\(.*\))?\.log$""",
    )

    /** The `<stamp>-<ip>.<pid>` part of a conforming log file name, or null when the name
     *  doesn't match the `<stamp>-<ip>.<pid>-<time>.log` shape. */
    fun normalizeLogName(name: String): String? =
        logFilePattern.matchEntire(name)?.let {
            "${it.groupValues[1]}-${it.groupValues[2]}.${it.groupValues[3]}"
        }
}
