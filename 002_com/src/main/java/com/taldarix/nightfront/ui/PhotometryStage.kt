package com.taldarix.nightfront.ui

/**
 * One photometry pipeline stage.
 */
class PhotometryStage(
    val name: String,
    val rejection: ReservationMessage?,
    val plannedTarget: String? = null
)
