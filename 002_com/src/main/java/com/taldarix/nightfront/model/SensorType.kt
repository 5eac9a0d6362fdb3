package com.taldarix.nightfront.model

/**
 * The camera sensor type of a rig, with the observation type it is
 * submitted as ([aedObsType]): CMOS is submitted as `CCD`, with [aedNote]
 * saying so; CCD and DSLR are submitted as themselves.
 */
enum class SensorType(
    public val id: String,
    public val label: String,
    public val aedObsType: String,
    public val aedNote: String?
) {
    /** CMOS sensor — submitted as `CCD`. */
    CMOS(
        "cmos", "CMOS", "CCD",
        aedNote = "CMOS camera, submitted as CCD",
    ),

    /** CCD sensor — submitted as `CCD`. */
    CCD("ccd", "CCD", "CCD", aedNote = null),

    /** DSLR — submitted as `DSLR`. */
    DSLR("dslr", "DSLR", "DSLR", aedNote = null);

    public companion object {
        /**
         * The [SensorType] whose [id] matches [raw] (see [findById]),
         * defaulting to [CMOS].
         */
        public fun parseOrDefault(raw: String?): SensorType =
            findById(raw) ?: CMOS

        /**
         * The token to persist for [type]: its [id], or null for the
         * default [CMOS].
         */
        public fun aedIdFor(type: SensorType): String? =
            if (type != CMOS) type.id else null

        /**
         * The [SensorType] whose [id] matches [raw], trimmed and
         * lower-cased, or `null` when the token isn't a known id.
         */
        public fun findById(raw: String?): SensorType? {
            val key = raw?.trim()?.lowercase().orEmpty()
            return entries.firstOrNull { it.id == key }
        }

        /**
         * True when [raw] is a non-blank token that matches no
         * [SensorType]. Blank input is not unknown.
         */
        public fun isUnknownId(raw: String?): Boolean =
            !raw.isNullOrBlank() && findById(raw) == null
    }
}
