package com.taldarix.nightfront.ninalog

/**
 * Reads the stamp, address and port out of stamped NINA log file names.
 */
object LogFileNames {
    /**
     * Two digit stamps (8 and 6 digits), a dotted four-part address, a port, a six-digit group,
     * then an optional parenthesized suffix.
     */
    private val NAME_PATTERN = Regex(
        """^(\d{8}-\d{6})-(\d+\.\d+\.\d+\.\d+)\.(\d+)-(\d{6})(?:\s*\(.*\))?\.log$""",
    )

    /**
     * The key ("stamp-address.port") of a stamped log file name, or null when the name
     * is not of that form.
     */
    fun toPlanKey(filename: String): String? {
        val match = NAME_PATTERN.matchEntire(filename) ?: return null
        // The six-digit group and the suffix are left out, so files differing only there share one
        // key.
        return match.groupValues[1] + "-" + match.groupValues[2] + "." + match.groupValues[3]
    }
}
