package com.taldarix.nightfront.ninalog

/**
 * Turns setting badges into hints for the planning editor.
 */
object SettingSuggestions {
    /** Every badge that carries both values, keyed by its setting. */
    fun buildSuggestions(badges: List<SettingBadge>): Map<PlanModel, FieldHint> =
        badges.mapNotNull { badge ->
            val hint = badge.hint ?: return@mapNotNull null
            // Badges missing either a hint or an apply value are dropped; if two badges share a
            // setting, toMap keeps the later one.
            val apply = badge.apply ?: return@mapNotNull null
            badge.setting to FieldHint(hint, apply)
        }.toMap()

    /** The status line: how many suggestions the logs give, or null for none. */
    fun describeSuggestions(suggestions: Map<PlanModel, FieldHint>): String? {
        val count = suggestions.size
        // Zero suggestions return null, so no status text is shown.
        if (count == 0) return null
        return "$count suggestion${if (count == 1) "" else "s"} from your logs"
    }
}
