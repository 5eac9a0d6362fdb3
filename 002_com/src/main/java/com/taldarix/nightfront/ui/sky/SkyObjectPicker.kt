package com.taldarix.nightfront.ui.sky

import com.taldarix.nightfront.skymap.SkySurvey
import com.taldarix.nightfront.skymap.SkySurveyCatalog

/**
 * The choice logic for the object picker: which survey the panel opens on, and how the
 * catalogue groups for browsing.
 */
internal object SkyObjectPicker {
    /**
     * The survey the panel opens on: the preferred survey, when the catalogue has it, allows it
     * and it has a plate; otherwise the catalogue's selected survey.
     */
    fun findPreferredObject(catalog: SkySurveyCatalog, preferredSurveyName: String?): SkySurvey {
        // A null name, an unknown survey, a disallowed survey and a survey without a plate all
        // fall through to the selected survey.
        preferredSurveyName?.let { name ->
            catalog.findSurvey(name)?.let { survey ->
                if (catalog.isAllowed(survey) && survey.hasPlate()) return survey
            }
        }
        return catalog.selectedSurvey()
    }

    /**
     * The catalogue's surveys grouped by category in a fixed order, leaving out empty groups.
     * A category outside the known ones files under `infrared-other`.
     */
    fun groupByCategory(catalog: SkySurveyCatalog): List<Pair<String, List<SkySurvey>>> {
        val order = listOf("visible", "narrowband", "infrared-other", "added")
        val known = order.toSet()
        val buckets = LinkedHashMap<String, MutableList<SkySurvey>>()
        for (survey in catalog.surveys) {
            // Any unknown category joins infrared-other, so surveys in "xray" and "infrared-other"
            // share one group.
            val group = if (survey.category() in known) survey.category() else "infrared-other"
            buckets.getOrPut(group) { mutableListOf() }.add(survey)
        }
        // The output follows the fixed order, not the order in which surveys were seen. For
        // example, surveys only in "added" and "xray" give infrared-other, then added.
        return order.mapNotNull { group -> buckets[group]?.takeIf { it.isNotEmpty() }?.let { group to it } }
    }

    /**
     * Whether a survey can be plotted in the panel: it must be plottable itself, and
     * `CDS/P/DSS2/color` is left out.
     */
    fun isPlottable(survey: SkySurvey): Boolean = survey.isPlottable() && survey.id() != "CDS/P/DSS2/color"
}
