package com.taldarix.nightfront.ninalog

import com.taldarix.nightfront.model.Location

/** A night's resolved site: the location plus the [NightSource] naming where it came from. */
data class NightSite(val location: Location, val source: NightSource)
