package com.taldarix.nightfront.ninalog

/** Why the night's guiding stopped, with a label for display. */
enum class StopReason(val label: String) {
    /**
     * Labels are display text; changing one alters only what is shown.
     */
    UNSAFE("unsafe weather"),

    END_OF_NIGHT("end of night"),

    OTHER("another condition"),
}
