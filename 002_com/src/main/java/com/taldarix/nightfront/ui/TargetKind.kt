package com.taldarix.nightfront.ui

/** The three-way target scope: comets, asteroids or both. */
enum class TargetKind {
    Comets, Asteroids, Both;

    /**
     * Matching is exact and case-sensitive. Both admits any string.
     */
    fun admits(kind: String): Boolean = when (this) {
        Comets -> kind == "comet"
        Asteroids -> kind == "asteroid"
        Both -> true
    }
}
