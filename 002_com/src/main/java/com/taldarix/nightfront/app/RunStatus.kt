package com.taldarix.nightfront.app

import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger

private val log: Logger = LogManager.getLogger("NightFront")

private val statuses: Set<String> = setOf("CREATED", "RUNNING", "FINISHED", "SKIPPED", "DISABLED", "FAILED")

/**
 * Trims and joins whitespace runs, so " a \t b\n" becomes "a b".
 */
fun collapseWhitespace(value: String): String {
    return value.trim().replace(Regex("\\s+"), " ")
}

/** Target-name normalizing, under the name its callers use. */
object RunStatus {
    fun collapseWhitespace(value: String): String = com.taldarix.nightfront.app.collapseWhitespace(value)

    /** The comparison form of a name: whitespace collapsed, lowercased with Locale.ROOT. */
    fun norm(value: String): String = collapseWhitespace(value).lowercase(java.util.Locale.ROOT)
}

/** The key that target names are matched by: [RunStatus.norm]. */
object TargetNames {
    fun key(name: String): String = RunStatus.norm(name)
}
