/*
 * Holds one log entry's fields as text, with the timestamp left unparsed.
 */
package com.taldarix.nightfront.ninalog

data class NinaLogLine(
    val rawTimestamp: String,
    val level: String,
    val source: String,
    val member: String,
    val message: String,
)
