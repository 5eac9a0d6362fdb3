package com.taldarix.nightfront.ui

import com.taldarix.nightfront.app.AppVersion
import com.taldarix.nightfront.discovery.StarCatalogClient
import com.taldarix.nightfront.transit.JsonValues
import com.taldarix.nightfront.transit.PlanetElements
import com.taldarix.nightfront.transit.TransitElementsCache
import kotlin.jvm.Volatile

/**
 * Looks up planet data by its canonical planet code (`TOI-836 c`) in the
 * cached transit element catalog, and opens catalog lookup sessions.
 * Each lookup is a replaceable hook; lookups resolve null when the
 * catalog holds nothing for the code.
 */
object PlanetElementsLookup {

    /** Opens a catalog source together with the teardown that closes
     *  its client. */
    @Volatile
    internal var sessionFactory: () -> DiscoveryDialogState = defaultSessionFactory()

    /**
     * Returned as a fresh reference so a replaced hook can be restored to the default.
     */
    internal fun defaultSessionFactory(): () -> DiscoveryDialogState = ::createSession

    private fun createSession(): DiscoveryDialogState {
        val client = StarCatalogClient.createHttpClient()
        val source =
            StarCatalogClient(
                client,
                CatalogSettings.forVersion(AppVersion.version),
            )
        // The session's teardown closes this client, and each session owns a client of its own.
        return DiscoveryDialogState(source) { client.close() }
    }

    /** Returns the host star's V magnitude for a planet code, or null
     *  when the cache holds no finite value for it. ExoClock sections
     *  are searched first, then NASA Exoplanet Archive, then the rest. */
    @Volatile
    internal var periodLookup: (String) -> Double? = defaultPeriodLookup()

    /**
     * Each call rereads the cache, so results follow the latest cached catalog.
     */
    internal fun defaultPeriodLookup(): (String) -> Double? = { code -> findPeriod(code) }

    private fun findPeriod(planetCode: String): Double? {
        val canonical = JsonValues.normalizeKey(planetCode)
        val file = TransitElementsCache().readOrEmpty()
        val priority = listOf("ExoClock", "NASA Exoplanet Archive")
        val prioritized =
            file.sections.sortedWith(
                compareBy { section -> priority.indexOf(section.source).let { if (it < 0) priority.size else it } },
            )
        return prioritized.asSequence()
            .flatMap { it.planets.asSequence() }
            .firstOrNull { it.planetCode == canonical && it.hostVMag?.isFinite() == true }
            ?.hostVMag
    }

    /** The planet's merged element set from the cached catalog, or null. */
    @Volatile
    internal var elementsLookup: (String) -> PlanetElements? = defaultElementsLookup()

    internal fun defaultElementsLookup(): (String) -> PlanetElements? =
        { planetCode -> findElements(planetCode) }

    private fun findElements(planetCode: String): PlanetElements? {
        val canonical = JsonValues.normalizeKey(planetCode)
        // The whole cache is merged on every call before the code is picked.
        return com.taldarix.nightfront.transit
            .mergePlanets(TransitElementsCache().readOrEmpty())
            .firstOrNull { it.elements.planetCode == canonical }
            ?.elements
    }
}
