package com.taldarix.nightfront.processing

/** An earlier stage's output that a [PiStackStep] needs before it can run. */
enum class Blocker {
    MEASUREMENTS,
    REFERENCE_LIGHT,
    DEBAYERED_REFERENCE,
    REGISTERED_FRAMES,
    REGISTERED_REFERENCE,
    NORMALIZATION_REFERENCE,
    NORMALIZATION_DATA,
    DRIZZLE_DATA,
    MASTERS,
    REJECTION_MAPS,
}
