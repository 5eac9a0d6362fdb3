package com.taldarix.nightfront.ninalog

/** The four editable delays, each with its settings field name. */
enum class OverheadDelayKind(val fieldName: String) {
    /**
     * Each fieldName must stay equal to the settings field it labels.
     */
    SLEW_CENTER_ROTATE("slewCenterRotateMinutes"),
    MERIDIAN_FLIP("meridianFlipMinutes"),
    DITHER("ditherMinutes"),
    AUTOFOCUS("autofocusMinutes"),
}

/** The other names the delay kinds go by in the analysis. */
typealias OverheadKind = OverheadDelayKind
typealias ScriptTag = OverheadDelayKind
typealias NightPlanModel = OverheadDelayKind
typealias NinaSettingField = OverheadDelayKind
typealias PlanModel = OverheadDelayKind
