package com.taldarix.nightfront.skymap

/** The resolved starting pose + its origin. */
data class GuidedStartPose(
    val pose: PlacementPose,
    val scaleLocked: Boolean,
    /** "master" | "existing" | "linked" | "hints" | "object" | "view". */
    val kind: String,
    val scale: GuidedStartScale? = null
)
