/*
 * A named, ranked list of comparison marks with an optional pose, flipped and locked flags, and
 * notes that default to empty. As a plain class, it compares by identity.
 */
package com.taldarix.nightfront.ui.sky

import com.taldarix.nightfront.ui.ComparisonStarRow

internal class ComparisonProposal(
    val name: String,
    val marks: List<ComparisonMark>,
    val rank: Int,
    val pose: ComparisonProposalPose?,
    val flipped: Boolean,
    val locked: Boolean,
    val notes: List<ComparisonStarRow> = emptyList(),
)
