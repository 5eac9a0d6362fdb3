package com.taldarix.nightfront.skymap

import java.nio.file.Path

/**
 * What the POST stage is handed for one placement.
 */
data class PlacementPost(
    /** The request to place. */
    val request: PostRequest,
    /** Object names typed for this entry. */
    val typedObjects: List<String> = emptyList(),
    /** Hints for the solve. */
    val hints: PlacementHints = PlacementHints(),
    /** The sibling files, if any. */
    val siblings: List<Path>? = null,
    /** The linear master, if any. */
    val linearMaster: ScaleOverride? = null,
    /** Whether to solve online when ASTAP fails. */
    val solveOnlineIfAstapFails: Boolean = false,
)
