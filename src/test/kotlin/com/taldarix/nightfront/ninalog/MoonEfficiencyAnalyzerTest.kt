/*
 * Builds synthetic subframes whose noise follows the moonlight model at a known scale. It then
 * checks that MoonEfficiencyAnalyzer recovers that scale for the filter bound to a defined
 * profile. A binding that names no defined profile shows up as a missing section.
 */
package com.taldarix.nightfront.ninalog

import com.taldarix.nightfront.astro.MoonBrightness
import com.taldarix.nightfront.astro.MoonPosition
import com.taldarix.nightfront.astro.TwilightCalculator
import com.taldarix.nightfront.model.Location
import com.taldarix.nightfront.model.MoonAvoidanceProfile
import kotlin.math.sqrt
import kotlin.test.Test
import kotlin.test.assertEquals

class MoonEfficiencyAnalyzerTest {
    private val site = AltitudeSite("home", "Home", 45.0, 10.0)

    /**
     * A 300 s sub at epoch second t at the site, with the Moon's altitude computed for that
     * instant; the remaining fields are positional.
     */
    private fun sub(t: Long, filter: String, noise: Double) = PlacedSubframe(
        t * 1000, t, filter, "M31", 300.0, 1, 100, 45.0, 10.0, 60.0,
        MoonPosition.altitudeAt(Location(45.0, 10.0), t), noise, 3.0, false, 10.7, 41.3, null, null, null, null, "pi",
    )

    /** One dark instant a night (so no two subs are neighbours), moon high or moon well down. */
    private fun nights(moonUp: Boolean, count: Int): List<Long> = (0L until 120L).map { 1735700000L + it * 86400L }
        .mapNotNull { day ->
            (0L until 24L).map { day + it * 3600L }.firstOrNull { t ->
                val loc = Location(45.0, 10.0)
                // The Sun must be below -20°, and the Moon above 20° or below -10°. For each of
                // 120 days, the first hourly instant meeting both is taken.
                TwilightCalculator.sunAltitude(loc, t) < -20.0 &&
                    MoonPosition.altitudeAt(loc, t).let { if (moonUp) it > 20.0 else it < -10.0 }
            }
        }.take(count)

    @Test
    fun `measured subs give each filter's moonlight scale under the profile its binding names`() {
        // Four moonless L subs at noise 10 set the dark baseline the lit subs scale from.
        val dark = nights(false, 4).map { sub(it, "L", 10.0) }
        // Moonlit noise grows as the model says for a scale of 2.
        val lit = nights(true, 12).map { t ->
            val g = sub(t, "L", 0.0)
            // x is the relative moonlight for this sub's phase, its separation from the Moon, and
            // the altitudes of Moon and target.
            val x = MoonBrightness.relativeMoonlight(
                MoonBrightness.phaseAngleFromFraction(MoonPosition.illuminatedFraction(t)),
                MoonPosition.angularDistance(g.raDeg, g.decDeg, t), g.moonAltitudeDeg, g.altitudeDeg,
            )
            g.copy(noise = 10.0 * sqrt(1.0 + 2.0 * x))
        }
        // Three dark subs relabelled Ha, whose binding names Narrow, a profile that is not
        // defined.
        val ha = dark.take(3).map { it.copy(filter = "Ha") }
        val report = MoonEfficiencyAnalyzer.analyze(
            ScoreCalculator.ReadResult(dark + lit + ha, ScoreCalculator.Counts()), listOf(site),
            listOf(MoonAvoidanceProfile("Broad", 120.0, 7.0)), 20.0,
            { _, filter -> MoonBinding(if (filter == "L") "Broad" else "Narrow") }, null,
        ) { 80 }
        // 4 dark, 12 lit and 3 Ha subs make the 19 measured.
        assertEquals(19, report.measured)
        val broad = report.sections.single { it.name == "Broad" }
        assertEquals(ProfileKind.PROFILE, broad.kind)
        val fit = broad.filters.single().fit
        // The fit recovers the scale of 2 used to build the lit noise.
        assertEquals(2.0, fit.scale!!, 1e-6)
        assertEquals(null, fit.classify())
        assertEquals(ProfileKind.MISSING, report.sections.single { it.name == "Narrow" }.kind)
    }
}
