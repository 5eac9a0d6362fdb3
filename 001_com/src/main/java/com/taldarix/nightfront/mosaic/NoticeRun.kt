/*
 * Record holding a timestamp, an optional cause, and a list of text lines.
 */
package com.taldarix.nightfront.mosaic

import java.time.Instant

data class NoticeRun(
    val at: Instant,
    val cause: String?,
    val lines: List<String>,
)
