package com.taldarix.nightfront.ui.sky

import com.taldarix.nightfront.skymap.HipsSurvey
import com.taldarix.nightfront.skymap.ImageSet

/**
 * Chooses what a picker shows and spells for it. Pure functions, so the fallback
 * rule (the image named in state may have left the catalog since it was saved)
 * and the grouping cannot drift apart between screens.
 */
object CatalogPicker {

    /**
     * The image the picker highlights first. When the saved one is gone or no
     * longer valid, the catalog's default image stands in for it.
     */
    fun pickImage(imageSet: ImageSet, stored: String?): HipsSurvey {
        // A null stored name skips the lookup and falls through to the default.
        val parsed = stored?.let(imageSet::find)
        // All three checks must pass; a name that resolves but is absent from this set or invalid
        // still falls back.
        return if (parsed != null && imageSet.contains(parsed) && parsed.isValid) {
            parsed
        } else {
            imageSet.defaultSurvey
        }
    }

    /**
     * The catalog's images grouped as visible, narrowband, infrared-other and added,
     * in that order; empty groups are left out. An unknown group name reads as
     * infrared-other.
     */
    fun groupByCategory(imageSet: ImageSet): List<Pair<String, List<HipsSurvey>>> {
        // This list fixes the display order of the groups.
        val order = listOf("visible", "narrowband", "infrared-other", "added")
        val known = order.toSet()
        // Unknown group names fold into infrared-other, so no image is left out.
        val grouped = imageSet.surveys.groupBy { if (it.group in known) it.group else "infrared-other" }
        // Groups with no images are skipped, keeping the picker free of empty headings.
        return order.mapNotNull { group ->
            grouped[group]?.takeIf { it.isNotEmpty() }?.let { group to it }
        }
    }

    /**
     * What a picker may offer at all: an available image, other than the DSS2 color
     * survey.
     */
    fun isUsable(image: HipsSurvey): Boolean =
        image.isAvailable && image.id != "CDS/P/DSS2/color"
}
