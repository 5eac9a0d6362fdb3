/*
 * Checks the subframe scoring pieces built on PlacedSubframe. ScoreCalculator reads catalog
 * summaries into placed subs and counts what it left out, and SiteGroupPlanner bins subs into
 * altitude bands per site and filter. ScoreCalculator.exclusionsOf marks subs to keep out of the
 * score, and ForecastAnalyzer rates forecast blocks by the subs inside them. The sub helper gives
 * every frame the same filter, target, exposure and site unless a parameter overrides it.
 */
package com.taldarix.nightfront.ninalog

import com.taldarix.nightfront.processing.SubHeaderLine
import com.taldarix.nightfront.processing.SubMeasuredLine
import com.taldarix.nightfront.processing.SubframeCatalog
import java.time.Instant
import java.time.LocalDateTime
import kotlin.test.Test
import kotlin.test.assertEquals

class SubframeScoringTest {
    /**
     * Frame i gets dateObsTicks i × 1000 and a mid time i × 600 s after a fixed epoch; frames with
     * an even i are flagged rejected.
     */
    private fun sub(i: Int, alt: Double, noise: Double?, lat: Double = 45.0, moonAlt: Double = -10.0, stars: Int? = null) =
        PlacedSubframe(
            dateObsTicks = i * 1000L, midEpochSec = 1_700_000_000L + i * 600L, filter = "L", targetKey = "M31",
            exposureSec = 120.0, binX = 1, gain = 100, siteLatDeg = lat, siteLongDeg = 7.0,
            altitudeDeg = alt, moonAltitudeDeg = moonAlt, noise = noise, fwhm = 2.0, rejected = i % 2 == 0,
            raDeg = 10.0, decDeg = 41.0, mpsas = null, starCount = stars, snr = null, eccentricity = null,
            measurerGroup = "g",
        )

    @Test
    fun `subframes are read once per DATE-OBS, and frames missing a field are counted under one reason`() {
        val header = SubHeaderLine(dateObsMillis = 1_700_000_000_000L, filter = "Ha", exposureSec = 300.0,
            raDeg = 10.0, decDeg = 41.0, siteLatDeg = 45.0, siteLongDeg = 7.0, objectName = "M 31")
        val summary = SubframeCatalog.FlatCollectionSummary(
            headers = mapOf(header.dateObsMillis to header, 2L to header.copy(dateObsMillis = 2L, filter = " "),
                3L to header.copy(dateObsMillis = 3L, siteLatDeg = null)),
            measurements = mapOf(header.dateObsMillis to SubMeasuredLine(dateObsMillis = header.dateObsMillis, noise = 4.0),
                9L to SubMeasuredLine(dateObsMillis = 9L)),
            ignored = 2,
        )
        // The same summary is passed twice; the altitude and moon-altitude functions return
        // constants, 40 and -20.
        val read = ScoreCalculator.readSubframes(listOf(summary, summary),
            SubframeCatalog.TargetKeys(mapOf("M 31" to "t-31")), { _, _, _, _ -> 40.0 }, { _, _ -> -20.0 })
        val s = read.subs.single()
        // The mid epoch is the DATE-OBS, 1,700,000,000 s, plus half of the 300 s exposure, giving
        // 1,700,000,150; the object name M 31 maps to key t-31, and the noise comes from the
        // measurement with the same DATE-OBS.
        assertEquals(listOf<Any?>("t-31", 1_700_000_150L, 4.0), listOf(s.targetKey, s.midEpochSec, s.noise))
        // Headers count once per DATE-OBS, so total is 3 rather than 6, while the ignored lines (2
        // + 2 = 4) and the measurement without a header (1 + 1 = 2) count once per summary passed.
        assertEquals(ScoreCalculator.Counts(total = 3, noFilter = 1, noSite = 1, ignoredLines = 4, measuredWithoutHeader = 2), read.counts)
    }

    @Test
    fun `the altitude plan groups subs by site and raises the floor above a band of poor efficiency`() {
        // Three subs at 60° and five noisier ones at 32°, one moonlit sub at 33°, and one at
        // latitude 46°, which forms a second, unlisted site group.
        val subs = (0 until 3).map { sub(it, 60.0, 10.0) } + (3 until 8).map { sub(it, 32.0, 12.5) } +
            sub(8, 33.0, 12.5, moonAlt = 10.0) + sub(9, 40.0, 10.0, lat = 46.0)
        val read = ScoreCalculator.ReadResult(subs, ScoreCalculator.Counts(total = subs.size))
        val report = SiteGroupPlanner.buildPlan(read, listOf(AltitudeSite("home", "Home", 45.01, 7.0)), 0.8, null, { -30.0 })
        assertEquals(listOf(true, false), report.sites.map { it.listed })
        val f = report.sites[0].filters.single()
        // The 30° band holds the five subs at 32° and the 60° band holds three; the moonlit sub is
        // counted apart, so 3 + 5 = 8 are charted.
        assertEquals(listOf(30 to 5, 60 to 3), f.bands.map { it.loDeg to it.subs })
        // 0.64 equals (10 / 12.5)², the two bands' noise ratio squared, which is below the 0.8
        // passed to buildPlan.
        assertEquals(0.64, f.bands[0].efficiency!!, 1e-9)
        assertEquals(listOf(1, 8, 35), listOf(f.moonlit, f.charted, f.raiseToDeg))
        // With 8 subs charted against a minimum of 30, the shortfall is 30 − 8 = 22; at 30 charted
        // the plan instead raises the floor to 35°.
        assertEquals(ConsistencyResult2.TooFew(22), SiteGroupPlanner.classify(f, 30.0))
        assertEquals(ConsistencyResult2.Raise(35), SiteGroupPlanner.classify(f.copy(charted = 30), 30.0))
        assertEquals(subs.size, report.unsafeUnchecked)
    }

    @Test
    fun `twilight and unsafe subs are left out of the score, and a noise outlier is marked as cloud`() {
        val subs = (0 until 5).map { sub(it, 60.0, if (it == 2) 20.0 else 10.0) } + sub(5, 60.0, 10.0)
        val start = subs[0].midEpochSec * 1000
        // The checked window covers one hour from sub 0's mid time in milliseconds, which holds
        // all six subs, and the unsafe window is only that first instant.
        val windows = SafetyWindows(checked = listOf(start..start + 3_600_000L), unsafe = listOf(start..start))
        // The function returns -10 for sub 5 and -30 for every other sub, and only sub 5 is marked
        // twilight; sub 2, with noise 20 against 10, is marked as cloud.
        val ex = ScoreCalculator.exclusionsOf(subs, { if (it.dateObsTicks == 5000L) -10.0 else -30.0 }, windows)
        assertEquals(mapOf(0L to NightHazard.UNSAFE, 2000L to NightHazard.CLOUD, 5000L to NightHazard.TWILIGHT), ex.byMillis)
        assertEquals(0, ex.unsafeUnchecked)
    }

    @Test
    fun `forecast blocks are scored by the noise and star ratios of the subs taken inside them`() {
        // Four subs spaced 600 s apart, with noise 10 to 13 and star counts 100 to 400.
        val subs = (0 until 4).map { sub(it, 50.0, 10.0 + it, stars = 100 * (it + 1)) }
        fun block(from: Long, to: Long) = ForecastBlock(from, to, LocalDateTime.MIN, LocalDateTime.MAX, "7Timer", null,
            Instant.EPOCH, null, null, 0, null, null, null, 0)
        val t0 = subs[0].midEpochSec
        val scored = ForecastAnalyzer.scoreAgainstObservations(listOf(block(t0, t0 + 1200), block(t0 + 6000, t0 + 7000)), subs)
        // The first block holds subs 0 and 1, and sub 2 at exactly t0 + 1200 is left out; each
        // sub's ratio divides by the mean of all four subs, 11.5 for noise and 250 for stars, and
        // the two ratios are then averaged.
        assertEquals(BlockSubs(2, (10.0 / 11.5 + 11.0 / 11.5) / 2, (100.0 / 250 + 200.0 / 250) / 2), scored[0])
        // The second block starts after the last sub at t0 + 1800, so it holds no subs and its
        // ratios are null.
        assertEquals(BlockSubs(0, null, null), scored[1])
    }
}
