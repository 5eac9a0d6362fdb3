package com.taldarix.nightfront.processing

/**
 * How registration frames the stacked canvas. [sirilToken] is Siril's token
 * for the mode and [pjsrName] PixInsight's, null where it has none.
 **/
enum class RegistrationMode(
    val id: String,
    val label: String,
    val sirilToken: String,
    val pjsrName: String?,
) {
    REFERENCE("reference", "Reference frame", "current", "RegisterMatch"),
    UNION("union", "Union of all frames", "max", "RegisterUnion"),
    /**
     * There is no PixInsight name here, so PixInsight callers must handle a null pjsrName.
     */
    INTERSECTION("intersection", "Common area only", "min", null);

    companion object {
        /**
         * Null or unknown ids fall back to REFERENCE, so a stale stored id never throws.
         */
        fun fromId(value: String?): RegistrationMode =
            entries.firstOrNull { it.id == value } ?: REFERENCE
    }
}
