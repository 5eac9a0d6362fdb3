package com.taldarix.nightfront.app

import com.taldarix.nightfront.transit.PlanetElements

/**
 * The target designation for a planet — the host name when one is present,
 * else the planet name. A trailing single lowercase planet letter (b–j) is
 * dropped when the character before it is a digit or a space
 * ("LHS 3844 b" → "LHS 3844").
 */
internal object PlanetDesignations {
    fun designationOf(elements: PlanetElements): String {
        val host = elements.hostName?.trim()?.takeIf { it.isNotEmpty() }
        if (host != null) return host
        val name = elements.planetName.trim()
        // The character just before the letter must be a digit or space: "Kepler-10c" →
        // "Kepler-10", but "5b" (too short) and "Mab" stay unchanged.
        val stripped = TRAILING_PLANET_LETTER.matchEntire(name)
            ?.takeIf {
                name.length > 2 &&
                    (name[name.length - 2].isDigit() || name[name.length - 2] == ' ')
            }
            ?.groupValues
            ?.get(1)
        return stripped ?: name
    }

    private val TRAILING_PLANET_LETTER = Regex("""^(.*[0-9A-Za-z])\s*[b-j]$""")
}
