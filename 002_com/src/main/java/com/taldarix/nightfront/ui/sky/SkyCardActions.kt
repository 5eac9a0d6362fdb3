package com.taldarix.nightfront.ui.sky

import com.taldarix.nightfront.ui.AnalysisState

/**
 * What a catalog object's card on the map can do for the config it frames for: frame the object
 * ([onFrame]) and create it as a planned target ([onCreate]), each with why it can't, if it can't;
 * [state] and [targetName] give the card its charts.
 */
internal class SkyCardActions(
    val onFrame: () -> Unit,
    val onCreate: () -> Unit,
    val state: AnalysisState?,
    val targetName: String?,
    val frameBlockedReason: String? = null,
    val createBlockedReason: String? = null,
)
