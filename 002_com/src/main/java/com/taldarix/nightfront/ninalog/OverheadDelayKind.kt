package com.taldarix.nightfront.ninalog

/** The four editable delays, each with its settings field name. */
internal enum class OverheadDelayKind(val fieldName: String) {
    /**
     * Each fieldName must stay equal to the settings field it labels.
     */
    SLEW_CENTER_ROTATE("slewCenterRotateMinutes"),
    MERIDIAN_FLIP("meridianFlipMinutes"),
    DITHER("ditherMinutes"),
    AUTOFOCUS("autofocusMinutes"),
}
