/*
 * Feeds hand-written JSON to ExoClockParser.parseCatalog and ExoplanetCatalog.parsePlanets and
 * checks the fields of the planets kept and the counts of the skipped ones, keyed by reason.
 * ExoClock input is an object keyed by planet name, and archive input is an array of rows.
 */
package com.taldarix.nightfront.transit

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class ElementParsersTest {
    @Test
    fun `ExoClock planets carry the ephemeris, host position and drift, and bad ones are counted`() {
        val json = """{
          "WASP-12b": {"name":"WASP-12b","star":"WASP-12","ra_j2000":"06:30:32.79","dec_j2000":"+29:40:20.3",
            "v_mag":11.6,"ephem_mid_time":2457010.51,"ephem_mid_time_format":"BJD_TDB","ephem_mid_time_e1":-0.0001,
            "ephem_period":1.0914,"duration_hours":3.0,"priority":"high","current_oc_min":2.5,"total_observations":40},
          "X-1b": {"ra_j2000":"01:00:00","dec_j2000":"10:00:00","ephem_mid_time":2457000.0,"duration_hours":2.0},
          "Y-1b": {"ra_j2000":"01:00:00","dec_j2000":"10:00:00","ephem_mid_time":2457000.0,"ephem_mid_time_format":"HJD_UTC",
            "ephem_period":2.0,"duration_hours":2.0}
        }"""
        // Of the three entries only WASP-12b is complete: X-1b has no period and Y-1b gives its
        // mid-time as HJD_UTC.
        val result = ExoClockParser.parseCatalog(json)
        val p = result.planets.single()
        assertEquals("WASP-12b", p.planetName)
        assertEquals("WASP-12", p.hostName)
        // Sexagesimal hours become degrees: 6h30m32.79s is about 6.50911 h, times 15 gives about
        // 97.637°.
        assertEquals((6 + 30 / 60.0 + 32.79 / 3600.0) * 15.0, p.raDeg, 1e-9)
        assertEquals(2457010.51, p.t0BjdTdb)
        // The uncertainty is stored as a positive value although ephem_mid_time_e1 is −0.0001.
        assertEquals(0.0001, p.t0UncDays!!, 1e-12)
        assertEquals("high", p.exoClockPriority)
        // current_oc_min of 2.5 minutes is added to T0 as 2.5 / 1440 days.
        assertEquals(2457010.51 + 2.5 / 1440.0, p.driftCorrectedT0, 1e-12)
        // The code is the planet name in lower case with the hyphen dropped.
        assertEquals("wasp12b", p.planetCode)
        assertEquals(mapOf("no period" to 1, "mid-time not BJD_TDB (HJD_UTC)" to 1), result.skipped)
        // A JSON array in place of an object is refused with IllegalArgumentException.
        assertFailsWith<IllegalArgumentException> { ExoClockParser.parseCatalog("[]") }
    }

    @Test
    fun `archive rows in a UTC time system are shifted to TDB, and the depth becomes mmag`() {
        val json = """[
          {"pl_name":"HAT-P-7 b","hostname":"HAT-P-7","ra":292.2,"dec":47.9,"pl_orbper":2.2047,"pl_tranmid":2454954.357,
           "pl_tranmid_systemref":"BJD-UTC","pl_trandur":3.9,"pl_trandep":1.0,"sy_pmra":-3.0},
          {"pl_name":"K-1 b","ra":10.0,"dec":5.0,"pl_orbper":1.5,"pl_tranmid":2455000.0,"pl_tranmid_systemref":"BJD-TDB",
           "pl_trandur":2.0,"sy_pmra":1.0,"sy_pmdec":2.0,"ra_reflink":"TICv8"},
          {"pl_name":"K-2 b","ra":400.0,"dec":5.0}
        ]"""
        val result = ExoplanetCatalog.parsePlanets(json)
        // Only the first two rows come back as planets.
        val (hat, k1) = result.planets
        // 2009 carries 34 leap seconds: TT - UTC = 34 + 32.184 s.
        assertEquals(2454954.357 + 66.184 / 86400.0, hat.t0BjdTdb, 1e-9)
        assertEquals(3.9, hat.durationHours)
        // A depth of 1.0 percent leaves 0.99 of the flux, and −2500 · log10(0.99) is about 10.9
        // mmag.
        assertEquals(-2500.0 * kotlin.math.log10(0.99), hat.depthMmag!!, 1e-9)
        // HAT-P-7 b gives sy_pmra without sy_pmdec, and its proper motion comes back null.
        assertEquals(null, hat.pmRaMasYr)
        assertEquals(2455000.0, k1.t0BjdTdb)
        // With both proper motions present and ra_reflink TICv8, the position epoch is 2015.5.
        assertEquals(2015.5, k1.positionEpochYear)
        assertTrue(k1.motionFrame != null)
        // K-2 b is counted under no host position; its RA of 400° lies outside 0 to 360.
        assertEquals(mapOf("no host position" to 1), result.skipped)
    }
}
