package com.taldarix.nightfront.compile

/**
 * Warnings attached to a compiled manual block.
 */
enum class BlockWarning {
    /** The block starts before the frontier left by the previous block. */
    OVERLAPS_PREVIOUS,
    /** Duration is below the target's minimum_imaging_time_minutes. */
    BELOW_TARGET_MINIMUM,
    /** Some, but not all, sampled instants inside the block are feasible for the target. */
    PARTIALLY_INFEASIBLE,
    /** No sampled instant inside the block is feasible for the target, or its night range is infeasible. */
    FULLY_INFEASIBLE,
    /** The requested filters have no remaining demand. */
    NO_REMAINING_DEMAND,
    /** The pass emitted slots but stopped before the block end (or the night end, if earlier). */
    RAN_DRY_EARLY,
    /** Extends past the end of its night range, or starts outside every night range. */
    ENDS_OUTSIDE_NIGHT,
    /** Target is unknown to the session. */
    UNKNOWN_TARGET,
    /** A filter named by the block is not among the target's filters. */
    UNKNOWN_FILTER,
    /** The block overlaps a reservation. */
    INSIDE_RESERVATION,
    /** All requested filters are switched off. */
    SWITCHED_OFF,
}
