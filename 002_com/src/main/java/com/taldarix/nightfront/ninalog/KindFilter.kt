/*
 * Three measurement filters, each a shown label and the overhead kinds it names; EVERYTHING's set
 * is null, NIGHTS_ONLY's is empty.
 */
package com.taldarix.nightfront.ninalog

enum class KindFilter(val label: String, val kinds: Set<OverheadAction>?) {
    EVERYTHING("Every measurement (a new mount or camera)", null),
    SLEW_AND_FLIP(
        "Slews and meridian flips only (the rotator's range, the centring tolerance)",
        setOf(OverheadAction.SLEW, OverheadAction.FLIP),
    ),
    NIGHTS_ONLY("Time on sensor per night only", emptySet()),
}
