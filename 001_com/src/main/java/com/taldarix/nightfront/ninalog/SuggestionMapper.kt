package com.taldarix.nightfront.ninalog

/** Maps suggestion cards to per-setting suggestions and builds the header label for them. */
object SuggestionMapper {
    /** Cards missing either value are skipped. */
    fun buildSuggestionMap(suggestionCards: List<SuggestionCard>): Map<NinaSettingField, SuggestedSetting> =
        suggestionCards.mapNotNull { card ->
            val before = card.before
            val after = card.after
            // Several cards for one setting collapse in toMap, so the last wins. SuggestedSetting
            // takes the after value first, then before.
            if (before == null || after == null) null else card.setting to SuggestedSetting(after, before)
        }.toMap()

    /** "N suggestion(s) from your logs", or null when there are none. */
    fun suggestionSummary(summary: Map<NinaSettingField, SuggestedSetting>): String? =
        summary.size.takeIf { it > 0 }?.let { n ->
            "$n suggestion${if (n == 1) "" else "s"} from your logs"
        }
}
