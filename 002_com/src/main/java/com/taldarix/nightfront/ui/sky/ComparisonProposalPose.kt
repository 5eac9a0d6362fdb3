/*
 * Pose position and paDeg in degrees, with an integer inField and an offset flag. Equality
 * compares every field.
 */
package com.taldarix.nightfront.ui.sky

internal data class ComparisonProposalPose(
    val raDeg: Double,
    val decDeg: Double,
    val paDeg: Double,
    val inField: Int,
    val offset: Boolean,
)
