package com.taldarix.nightfront.ninalog

/**
 * One autofocus switch as it is set now, how often it fired mid-night over the nights,
 * the verdict on that, and the recommended setting with its explanation.
 */
data class AutofocusSwitchLine(
    val switch: SwitchKind,
    val currentEnabled: Boolean?,
    val currentIntervalHours: Double?,
    val firedMidNight: Int,
    val nights: Int,
    val verdict: Verdict,
    val recommendedEnabled: Boolean?,
    val recommendedIntervalHours: Double?,
    val text: String,
)
