package com.taldarix.nightfront.ninalog

/** Which measurements a declared reconfiguration invalidates. [kinds] null = everything. */
enum class SampleScope(val label: String, val kinds: Set<MeasurementKind>?) {
    /**
     * Null kinds invalidates every measurement kind.
     */
    EVERYTHING("Every measurement (a new mount or camera)", null),
    SLEW_AND_FLIP("Slews and meridian flips only (the rotator's range, the centring tolerance)",
        setOf(MeasurementKind.SLEW, MeasurementKind.FLIP)),
    /**
     * An empty set, unlike null, invalidates no measurement kind.
     */
    NIGHTS_ONLY("Time on sensor per night only", emptySet()),
}
