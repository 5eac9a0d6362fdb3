package com.taldarix.nightfront.processing

import java.nio.file.Path

/**
 * One observation night held behind its draft thinning plan.
 */
data class PendingThinMasters(
    val projectFolder: String,
    val projectPath: Path,
    private val rigFolder: String,
    val destination: Path,
    val thinnings: List<ThinningPlanner.Thinning>,
    /** Optional follow-up note; null when there is none. */
    val followUpNote: String?,
)
