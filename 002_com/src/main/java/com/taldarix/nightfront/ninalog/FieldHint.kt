package com.taldarix.nightfront.ninalog

/**
 * A settings hint: the text to show, plus the [OverheadSetting.SetMinutes]
 * to apply.
 */
data class FieldHint(
    val text: String,
    val apply: OverheadSetting.SetMinutes,
)
