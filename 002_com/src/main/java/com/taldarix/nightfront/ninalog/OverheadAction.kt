package com.taldarix.nightfront.ninalog

/**
 * The overhead phases, each with a stable string [id] and, where applicable, the
 * [OverheadDelayKind] setting it feeds.
 */
enum class OverheadAction(val id: String, val setting: OverheadDelayKind?) {
    SLEW("slew", OverheadDelayKind.SLEW_CENTER_ROTATE),
    FLIP("flip", OverheadDelayKind.MERIDIAN_FLIP),
    DITHER("dither", OverheadDelayKind.DITHER),
    AUTOFOCUS("autofocus", OverheadDelayKind.AUTOFOCUS),
    AUTOFOCUS_STARTUP("autofocus-startup", null),
    DITHER_SETTLE("dither-settle", null),
    DITHER_SETTLE_PHD2("dither-settle-phd2", null);

    companion object {
        /**
         * Exact, case-sensitive match on id; returns null for an unknown id.
         */
        fun findById(id: String): OverheadAction? = entries.find { it.id == id }
        /**
         * Throws NoSuchElementException when no entry carries that setting; entries with a null
         * setting are never returned.
         */
        fun findBySetting(setting: OverheadDelayKind): OverheadAction = entries.first { it.setting == setting }
    }
}
