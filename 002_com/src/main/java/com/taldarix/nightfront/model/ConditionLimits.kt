package com.taldarix.nightfront.model

/** The default threshold for a condition. */
internal fun getThreshold(conditionType: PreferenceCondition): Int = when (conditionType) {
    PreferenceCondition.SEEING,
    PreferenceCondition.TRANSPARENCY -> 5
    PreferenceCondition.MOON -> 25
    PreferenceCondition.OUTSIDE_ASTRONOMICAL_DARK,
    PreferenceCondition.ALWAYS -> 5
}

/** Whether observing the condition asks for at least or at most the stored value. */
internal fun getComparison(conditionType: PreferenceCondition): PreferenceComparator = when (conditionType) {
    PreferenceCondition.SEEING,
    PreferenceCondition.OUTSIDE_ASTRONOMICAL_DARK,
    PreferenceCondition.ALWAYS -> PreferenceComparator.AT_LEAST
    PreferenceCondition.TRANSPARENCY,
    PreferenceCondition.MOON -> PreferenceComparator.AT_MOST
}
