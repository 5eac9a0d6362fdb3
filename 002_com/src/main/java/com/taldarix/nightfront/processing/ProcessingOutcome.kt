package com.taldarix.nightfront.processing

/**
 * How a frame's processing ended. Serialized by a stable lowercase [id] rather than
 * the enum's own name.
 */
enum class ProcessingOutcome(val id: String) {
    INTEGRATED("integrated"),

    INTEGRATED_UNCONFIRMED("integrated-unconfirmed"),

    REJECTED("rejected"),

    FAILED("failed"),

    UNKNOWN("unknown");

    companion object {
        /** Unknown or null IDs resolve to UNKNOWN. */
        fun fromId(id: String?): ProcessingOutcome = entries.firstOrNull { it.id == id } ?: UNKNOWN

        /**
         * INTEGRATED_UNCONFIRMED counts as having reached a master, the same as INTEGRATED.
         */
        val reachedAMaster: Set<ProcessingOutcome> = setOf(INTEGRATED, INTEGRATED_UNCONFIRMED)

        /**
         * UNKNOWN is in neither set, so an unrecognized or null id is never removable.
         */
        val removable: Set<ProcessingOutcome> = setOf(
            REJECTED,
            FAILED,
        )
    }
}
