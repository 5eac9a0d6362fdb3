package com.taldarix.nightfront.ninalog

/** Everything one switch line shows. */
data class SwitchLineView(
    val switch: SwitchKind,
    val text: String,
    val style: RowStyle,
    val apply: OverheadSetting?,
    val applyLabel: String?,
    val label: String,
    /** the value on file in the configuration */
    val inConfig: String,
    /** the value the logs show */
    val logsShow: String,
    val recommended: String,
)
