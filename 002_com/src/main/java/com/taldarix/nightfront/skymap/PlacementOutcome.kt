package com.taldarix.nightfront.skymap

import java.nio.file.Path

/**
 * How an entry ends up on the sky.
 */
sealed interface PlacementOutcome {
    /** The gallery entry this outcome is for. */
    val entryId: String

    /**
     * The entry was placed, tagged with where the placement came from.
     */
    data class Placed(
        override val entryId: String,
        val placement: Placement,
        /** Where the placement came from. */
        val from: String,
    ) : PlacementOutcome

    /**
     * The entry is to be placed from a master's WCS.
     */
    data class MasterReference(
        override val entryId: String,
        /** The master's projection. */
        val masterWcs: TanWcs,
        /** The master file. */
        val master: Path,
    ) : PlacementOutcome
}
