package com.taldarix.nightfront.ui

import java.time.Instant

/**
 * The notice [lines] one producer run left, and [at] when it ran. [cause] names the
 * producer; null for an anonymous producer.
 */
internal data class NoticeRun(
    val at: Instant,
    val cause: String?,
    val lines: List<String>,
)
