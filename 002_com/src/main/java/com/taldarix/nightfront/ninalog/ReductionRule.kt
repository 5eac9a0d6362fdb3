/*
 * Names each reduction rule, pairing it with the title text shown for its finding.
 */
package com.taldarix.nightfront.ninalog

/**
 * The reduction rules. [title] names each rule's finding.
 */
enum class ReductionRule(val title: String) {
    /**
     * Declaration order fixes each rule's ordinal and its place in values(), so moving an entry
     * changes both.
     */
    ROTATOR_LONG_WAY("The rotator takes the long way round"),
    ROTATOR_TOLERANCE("Rotator tolerance tighter than the rotator and plate solve can hold"),
    CENTRING_TOLERANCE("Centring tolerance tighter than the mount can reach"),
    SEPARATE_CORRECTION_ROUNDS("Rotation and position corrected in separate rounds"),
    FAILED_SOLVE_LOOP("Repeated failed plate solves inside a centring"),
    STARTUP_FILTER_AUTOFOCUS("A second autofocus straight after the startup focus"),
    END_OF_NIGHT_KILL("The night's last frame killed by the end-of-night condition"),
    REPEATED_FAILED_AUTOFOCUS("A failing autofocus fired again and again"),
    FILTER_OFFSETS("An autofocus on every filter change — NINA's filter offsets would replace it"),
}
