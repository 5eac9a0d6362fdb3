package com.taldarix.nightfront.ninalog

/**
 * One badge for a [PlanModel] setting: its [text], an optional [apply] value, an optional
 * [note], and an optional free-text [hint] shown under the badge.
 */
data class SettingBadge(
    val setting: PlanModel,
    val text: String,
    val apply: OverheadSetting.SetMinutes?,
    val note: String?,
    val hint: String? = null,
)
