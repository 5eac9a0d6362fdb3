package com.taldarix.nightfront.baseline

/**
 * Compares the toolchain recorded in a baseline HEADER.txt (java.runtime.version,
 * java.vm, java.vendor.version, native.graalvm) with the one this process runs on,
 * and refuses a diff when they differ, because a JDK or GraalVM change moves the
 * output by itself.
 */
object ToolchainBaseline {

    /** The HEADER.txt keys that must match before a diff is meaningful. */
    private val HEADER_KEYS = listOf(
        "java.runtime.version",
        "java.vm",
        "java.vendor.version",
        // Only comparable when BOTH sides are native images; otherwise it cannot
        // have moved and its absence on the current side is not a refusal.
        "native.graalvm",
    )

    /**
     * The baseline's `key: value` lines. Stops at the inputs section; the first
     * value seen for a key wins.
     */
    fun parseHeader(header: String): Map<String, String> {
        val values = LinkedHashMap<String, String>()
        // Without CRLF normalisation, values from a Windows-written header would keep a trailing
        // \r and never equal the current process's values.
        for (line in header.replace("\r\n", "\n").lineSequence()) {
            // Parsing stops here so nothing in the inputs section can supply or shadow a toolchain
            // key.
            if (line.startsWith("Inputs (")) break
            // Indented lines are skipped, so they never become keys.
            if (line.isEmpty() || line[0].isWhitespace()) continue
            val sep = line.indexOf(": ")
            // A line with no ": ", or with one at position 0 (an empty key), is ignored.
            if (sep <= 0) continue
            values.putIfAbsent(line.substring(0, sep), line.substring(sep + 2))
        }
        return values
    }

    /** The toolchain keys as THIS process sees them. */
    fun currentJdkProperties(): Map<String, String> = mapOf(
        "java.runtime.version" to (System.getProperty("java.runtime.version") ?: ""),
        "java.vm" to
            "${System.getProperty("java.vm.name")} ${System.getProperty("java.vm.version")} " +
            "(${System.getProperty("java.vm.vendor")})",
        "java.vendor.version" to (System.getProperty("java.vendor.version") ?: ""),
    )

    private fun describeJdk(values: Map<String, String>): String {
        val runtime = values["java.runtime.version"] ?: "?"
        val vm = values["java.vm"] ?: "?"
        val vendor = values["java.vendor.version"] ?: "?"
        // Left out of the description entirely when the map has no GraalVM value.
        val graal = values["native.graalvm"]?.let { ", GraalVM $it" } ?: ""
        return "java.runtime.version $runtime, $vm, vendor $vendor$graal"
    }

    /**
     * Null when the baseline header can carry an honest diff against [current];
     * otherwise a refusal naming what the baseline was captured on and what this
     * run is on. [current] defaults to the real process.
     */
    fun checkBaseline(
        headerText: String,
        current: Map<String, String> = currentJdkProperties(),
    ): String? {
        val baseline = parseHeader(headerText)
        // native.graalvm is optional, so its absence is never a refusal.
        val missing = HEADER_KEYS.filter { it != "native.graalvm" && baseline[it] == null }
        if (missing.isNotEmpty()) {
            return "REFUSED: the baseline HEADER.txt records no ${missing.joinToString()}, so the " +
                "JDK cannot be checked; re-capture the baseline."
        }
        // The default current map has no native.graalvm, so with it that key never counts as
        // moved.
        val moved = HEADER_KEYS.filter { key ->
            when (key) {
                // Only meaningful when both sides are native images.
                "native.graalvm" -> baseline[key] != null && current[key] != null &&
                    baseline[key] != current[key]
                else -> baseline[key] != current[key]
            }
        }
        if (moved.isEmpty()) return null
        return "REFUSED: the baseline was captured on ${describeJdk(baseline)}, but this run is on " +
            "${describeJdk(current)} (${moved.joinToString()} differ). A JDK or GraalVM change " +
            "moves output by itself, so a diff would blame the toolchain for it; re-capture the " +
            "baseline on this JDK instead."
    }
}
