package com.taldarix.nightfront.ninalog

import com.taldarix.nightfront.model.TwilightType
import java.time.LocalDate

/**
 * Bridges the night-log data to the night-window computation: the site for a night comes from
 * [SiteResolver], and the window math from [NightWindowProvider].
 */
class NightLogProvider(
        private val ninaRepository: SiteResolver,
        private val twilightType: TwilightType,
        private val zoneSettings: NightZoneResolver) : NightResolver {

    override fun findNight(night: LocalDate): NightDarkness? {
        // Each night resolves to its own site, so the window is computed per call for whichever
        // location that night used.
        val site = ninaRepository.siteFor(night).location
        return NightWindowProvider(site, twilightType, zoneSettings).findNight(night)
    }

    override fun describeNight(night: LocalDate): String? =
            ninaRepository.nightWithoutSiteNote(night)
}
