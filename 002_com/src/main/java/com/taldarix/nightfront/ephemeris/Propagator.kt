package com.taldarix.nightfront.ephemeris

/** A position source: given a time it says where the body is in space. */
interface Propagator {
    /**
     * t is in days and the result in AU. The light-time loop subtracts days from t and adds an AU
     * offset.
     */
    fun propagate(t: Double): Vec3
}
