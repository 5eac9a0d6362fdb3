package com.taldarix.nightfront.skymap

/**
 * The survey list, as the user actually gets it.
 *
 * The bundled catalog ([SurveyCatalog]) is the base, extended with the well-formed, drawable entries the user added,
 * appended after the built-in ones; the user's off list hides same-id surveys (the DSS2 color survey is exempt), and
 * their order decides the fallback precedence. Preference entries that resolve to no survey are collected as problems.
 */
class SkySurveyCatalog(private val preferences: SkyImageryPreferences? = null) {

    val surveys: List<HipsSurvey>

    private val problems: List<String>

    init {
        // Copied so that user additions never modify the bundled list.
        val catalog = ArrayList(SurveyCatalog.catalogs)
        // Ids taken so far. add() returns false for a repeat, so the first survey with an id wins
        // and a built-in can't be replaced.
        val builtIn = catalog.mapTo(HashSet()) { it.id }
        val rejected = ArrayList<String>()
        for (entry in preferences?.added.orEmpty()) {
            if (entry.kind !in ReservedSurveyKeys.keys) {
                rejected.add("${entry.id} (kind ${entry.kind})")
                continue
            }
            val raw = HipsSourceParser.buildSource(HipsProperties.fromSingleValues(entry.properties), entry.kind, entry.location)
            // The entry's own id replaces whatever id the parsed properties gave.
            val survey = raw?.copy(id = entry.id)
            if (survey != null && survey.isValid) {
                // A duplicate id is dropped silently and is not reported as a problem.
                if (builtIn.add(survey.id)) catalog.add(survey)
                continue
            }
            rejected.add("${entry.id} (not drawable)")
        }
        surveys = catalog

        // Stored ids that match no survey in the final list are recorded as problems.
        val ids = surveys.mapTo(HashSet()) { it.id }
        preferences?.shown?.takeIf { it !in ids }?.let { rejected.add(it) }
        preferences?.off.orEmpty().filterNot { it in ids }.forEach { rejected.add(it) }
        preferences?.order.orEmpty().filterNot { it in ids }.forEach { rejected.add(it) }
        problems = rejected
    }

    /**
     * Must stay below init. Initializers run in order, and surveys is only assigned there.
     */
    private val surveysById = surveys.associateBy { it.id }

    fun findSurvey(id: String): HipsSurvey? = surveysById[id]

    /** Whether a survey may be used at all: the DSS2 color survey always, any other only if not in the off list. */
    fun isAllowed(survey: HipsSurvey): Boolean =
        survey.id == "CDS/P/DSS2/color" || survey.id !in preferences?.off.orEmpty()

    /** The allowed surveys, sorted by the user's order; surveys missing from it follow in catalog order. */
    fun orderedSurveys(): List<HipsSurvey> {
        val order = preferences?.order.orEmpty()
        // An id listed twice ranks by its last position.
        val rank = order.withIndex().associate { it.value to it.index }
        // Ranked surveys come first. Unranked ones get MAX_VALUE and keep catalog order through
        // the index tiebreak.
        return surveys
            .withIndex()
            .filter { isAllowed(it.value) }
            .sortedWith(
                compareBy({ rank[it.value.id] ?: Int.MAX_VALUE }, { it.index }),
            )
            .map { it.value }
    }

    /** The survey used if no preference applies: the bundled catalog's default. */
    private fun defaultSurvey(): HipsSurvey = SurveyCatalog.getDefaultSource()

    /**
     * The survey displayed first: the stored preference when it resolves to a surveys item and is allowed (an off
     * survey falls back), else the default survey.
     */
    fun selectedSurvey(): HipsSurvey {
        val selectedId = preferences?.shown
        // A stored id that is unknown or off falls back to the default. The default is not checked
        // against the off list.
        return selectedId?.let(::findSurvey)?.takeIf(::isAllowed) ?: defaultSurvey()
    }

    /**
     * Returns the selection, then at most one partial-sky and one all-sky survey later in the
     * user's order, else the default. For example, with order [A partial, B partial, C all-sky]
     * and A selected, the result is [A, B, C].
     */
    fun fallbackSurveysFor(selectedSurvey: HipsSurvey): List<HipsSurvey> {
        val fallbacks = ArrayList<HipsSurvey>()
        fallbacks.add(selectedSurvey)
        if (selectedSurvey.isFullSky) return fallbacks

        val orderedSurveys =
            if (preferences?.order.isNullOrEmpty()) emptyList() else orderedSurveys()
        val selectedOrderIndex = orderedSurveys.indexOfFirst { it.id == selectedSurvey.id }
        // If the selected survey is not in the order, every ordered survey is a candidate.
        val lowerCandidates =
            if (selectedOrderIndex >= 0) orderedSurveys.drop(selectedOrderIndex + 1) else orderedSurveys

        for (candidate in lowerCandidates) {
            if (candidate.id == selectedSurvey.id) continue
            if (!candidate.isValid) continue
            // Size 2 means one partial fallback is already in, so only an all-sky survey may
            // follow.
            if (fallbacks.size == 2 && !candidate.isFullSky) continue

            fallbacks.add(candidate)
            if (candidate.isFullSky) return fallbacks
        }

        fallbacks.add(defaultSurvey())
        return fallbacks
    }

    companion object
}
