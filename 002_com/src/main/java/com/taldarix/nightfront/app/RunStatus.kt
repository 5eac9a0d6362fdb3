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
