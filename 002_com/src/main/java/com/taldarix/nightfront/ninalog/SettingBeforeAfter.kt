package com.taldarix.nightfront.ninalog

/**
 * One plan setting, read on each side of a change.
 */
data class SettingBeforeAfter(
    val setting: PlanModel,
    val before: BeforeAfterSide,
    val after: BeforeAfterSide,
)
