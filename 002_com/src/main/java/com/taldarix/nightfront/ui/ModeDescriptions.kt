/*
 * Returns a fixed one-line description per target category; the when has no else, so a new
 * category won't compile until it gets text here.
 */
package com.taldarix.nightfront.ui

/** Plain-English blurb for each target category. */
object ModeDescriptions {

    fun describe(category: TargetCategory): String = when (category) {
        TargetCategory.Catalogs -> "Rank the catalogs for this rig, site and season"
        TargetCategory.Transits -> "A night's exoplanet transits at this site, to reserve"
        TargetCategory.SmallBodies -> "Comets and asteroids bright and up from this site in the next 12 months"
    }
}
