/*
 * Writes a rig config to a temporary file, loads it through planNights with the SIMBAD catalog id
 * pattern, and checks the session built from it. The config's four targets each hit one loading
 * rule: one partly accepted, one already complete, one built from an exposure template, and one
 * disabled. The assertions read the night date, twilight ranges, forecast source and GA
 * probability carried over, then the remaining demand, catalog id and filters of the two targets
 * that survive.
 */
package com.taldarix.nightfront.replication

import com.taldarix.nightfront.app.planNights
import com.taldarix.nightfront.catalog.SimbadResolver
import java.io.File
import java.nio.file.Files
import java.time.LocalDate
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking

/** The replication's session load: a corpus config planned offline, as Replicator loads it. */
class PlanNightsTest {
    /**
     * The test expects planNights 2 to give two twilight ranges and the stub provider id to report
     * its source as Simulated.
     */
    private val config = """
        {"location": {"latitude": 50.0, "longitude": 10.0, "timezoneId": "UTC"},
         "nightDate": "2026-01-15", "forecastProviderId": "stub", "planNights": 2,
         "gaMutationProbability": 0.1, "gaCrossoverProbability": 0.7,
         "moonProfiles": [{"name": "narrow", "separationDeg": 30.0, "widthDays": 5.0}],
         "exposureTemplates": [{"name": "duo", "filters": [
           {"type": "Ha", "subframes": 6, "exposureSeconds": 600, "moonProfileName": "narrow"},
           {"type": "OIII", "subframes": 6, "exposureSeconds": 600}]}],
         "targets": [
           {"name": "NGC 7000", "raDeg": 314.7, "decDeg": 44.3, "targetId": "t-1",
            "filters": [{"type": "Ha", "subframes": 12, "accepted": 4, "exposureSeconds": 300}]},
           {"name": "IC 1396", "raDeg": 324.7, "decDeg": 57.5,
            "filters": [{"type": "L", "subframes": 10, "accepted": 10, "exposureSeconds": 120}]},
           {"name": "Sh2-101", "raDeg": 300.0, "decDeg": 35.2, "templateName": "duo",
            "filters": [{"type": "L", "subframes": 10, "exposureSeconds": 120}]},
           {"name": "M 31", "raDeg": 10.7, "decDeg": 41.3, "enabled": false,
            "filters": [{"type": "L", "subframes": 10, "exposureSeconds": 120}]}
         ]}
    """.trimIndent()

    @Test
    fun `open targets keep their remaining demand, a template's filters under their moon profile, and catalog ids off their names`() {
        val file = File(Files.createTempDirectory("plan-nights").toFile(), "rig.json").apply { writeText(config) }
        // The id pattern decides which target names split into a catalog and a number.
        val loaded = runBlocking { planNights(file, SimbadResolver.catalogIdPattern) }
        val session = loaded.session
        assertEquals(LocalDate.of(2026, 1, 15), session.nightDate)
        assertEquals(2, session.twilightRanges.size)
        assertEquals("Simulated", loaded.forecastSource)
        assertEquals(0.1, loaded.gaMutationProbability)
        // The done target and the disabled one are not planned.
        val (target, templated) = session.targets
        // The destructuring above reads only the first two targets, so this confirms no third one
        // was planned.
        assertEquals(2, session.targets.size)
        // The name NGC 7000 is read by the id pattern into catalog NGC and number 7000.
        assertEquals("NGC" to 7000, target.dso.catalog to target.dso.id)
        assertEquals("t-1", target.targetId)
        // Twelve subframes wanted and four accepted leave eight, at 300 s each 2400 s of desired
        // integration.
        assertEquals(8 * 300, target.filters.single().desiredIntegrationSeconds)
        // A name the id pattern does not read keeps the user catalog.
        assertEquals("USER", templated.dso.catalog)
        // The template's filters replace the target's own L filter, and only Ha names a moon
        // profile, so OIII has none.
        assertEquals(listOf("Ha" to "narrow", "OIII" to null), templated.filters.map { it.filter.name to it.moonAvoidance?.name })
    }
}
