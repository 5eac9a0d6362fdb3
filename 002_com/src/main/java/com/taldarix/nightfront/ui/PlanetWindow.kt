package com.taldarix.nightfront.ui

/** A labelled time window with the planet key it maps to. */
class PlanetWindow(
    val id: String?,
    val label: String,
    val startEpochSec: Long,
    val endEpochSec: Long,
    val planetKey: String?,
)
