package com.taldarix.nightfront.app

import kotlinx.b.e.a
import kotlinx.b.e.c

/**
 * Two preconfigured [c] instances, each built with a different pair of builder flags enabled.
 */
object SolverPresets {

    /**
     * Each preset is built once, when SolverPresets is first accessed, and is shared by every
     * caller.
     */
    val strictProfile: c = a {
        c(true)
        d(true)
    }

    val relaxedProfile: c = a {
        e(true)
        a(true)
    }
}
