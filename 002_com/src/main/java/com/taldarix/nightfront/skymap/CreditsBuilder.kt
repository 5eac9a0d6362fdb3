package com.taldarix.nightfront.skymap

/**
 * Build the attribution for the layers currently in view. Pure so it is testable without a
 * `Context`.
 *
 * Every layer's survey credit shows, followed by the basemap credit and any extra layer credits
 * not already listed. Detailed acknowledgments are collected across every layer, one per distinct
 * acknowledgment text.
 */
internal object CreditsBuilder {
    fun buildCredits(
        surveyKeys: Map<String, String>,
        registrySurveyResolver: (String) -> HipsSurvey?,
        basemap: NinaCacheCredit?,
        extraLayers: Collection<VectorLayer>,
    ): SkyCredits {
        val credits = mutableListOf<String>()
        val acks = mutableMapOf<String, SkyAcknowledgment>()
        // Credits follow the map's iteration order. A survey's credit appears even when the
        // resolver returns null.
        for ((key, survey) in surveyKeys) {
            credits.add(survey)
            val sur = registrySurveyResolver(key) ?: continue
            // Keyed by the acknowledgment text, so the first source's title is kept for a shared
            // text.
            sur.acknowledgment?.let { acks.putIfAbsent(it, SkyAcknowledgment(title = sur.title, text = it)) }
        }
        if (basemap != null) {
            // The basemap credit comes after all survey credits. Its acknowledgment is
            // deduplicated against the survey texts.
            credits.add(basemap.credit)
            basemap.acknowledgment?.let { acks.putIfAbsent(it.text, it) }
        }
        for (layer in extraLayers) {
            val credit = layer.credit ?: continue
            if (credit !in credits) credits.add(credit)
        }
        // distinct() keeps the first occurrence, which drops repeated survey credits without
        // reordering them.
        return SkyCredits(credits = credits.distinct(), acknowledgments = acks.values.toList())
    }
}
