package com.taldarix.nightfront.forecast

/** What one Astrospheric call reported: its credit cost, the credits left (and under which
 *  field name they came), and the model run time. */
data class CallMetrics(
    val cost: Int?,
    val remaining: Int?,
    val remainingLabel: String?,
    val modelTime: String?,
)
