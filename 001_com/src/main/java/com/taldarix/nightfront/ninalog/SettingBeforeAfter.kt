package com.taldarix.nightfront.ninalog

/** A setting with its value before and after. */
data class SettingBeforeAfter(
    val setting: NinaSettingField,
    val before: SettingDetail,
    val after: SettingDetail,
)
