/*
 * Checks how QualityAnalysis judges each subframe by the PHD2 guide frames that cover its
 * exposure, and how groupResults counts subs per filter. One session and one read night are
 * wrapped in a Phd2Log in fixed UTC. Each sub is placed against that log by its start time and
 * exposure length.
 */
package com.taldarix.nightfront.ninalog

import java.nio.file.Path
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneOffset
import kotlin.test.Test
import kotlin.test.assertEquals

class GuidingQualityTest {
    private val night = LocalDate.of(2026, 3, 10)
    private val t22 = LocalDateTime.of(2026, 3, 10, 22, 0)

    /**
     * A Ha subframe on target t starting at the given time; only exposure and fwhm vary between
     * calls.
     */
    private fun sub(at: LocalDateTime, exposure: Double?, fwhm: Double? = 2.5) = PlacedSubframe(
        dateObsTicks = at.toInstant(ZoneOffset.UTC).toEpochMilli(), midEpochSec = 0, filter = "Ha", targetKey = "t",
        exposureSec = exposure, binX = 1, gain = null, siteLatDeg = 45.0, siteLongDeg = 7.0, altitudeDeg = 50.0,
        moonAltitudeDeg = -10.0, noise = null, fwhm = fwhm, rejected = false, raDeg = 0.0, decDeg = 0.0, mpsas = null,
        starCount = null, snr = null, eccentricity = 0.4, measurerGroup = "",
    )

    private fun frame(at: LocalDateTime, err: Double, settling: Boolean = false) =
        Phd2Frame(0, at, 0.0, "Mount", err, err, err * 2, err * 2, null, null, null, settling, false)

    @Test
    fun `subs are judged by how guiding covered their exposure, and the guided ones are grouped by filter`() {
        // 32 frames two seconds apart, from 21:59:58 to 22:01:00, with error alternating between
        // +1 and -1; frame 5 is marked settling.
        val frames = (0..31).map { frame(t22.minusSeconds(2).plusSeconds(it * 2L), if (it % 2 == 0) 1.0 else -1.0, settling = it == 5) }
        val session = Phd2Session("g.txt", t22.minusMinutes(10), t22.plusSeconds(59), null, 1.5, 1, null, null, null, null,
            null, null, null, frames, emptyList(), emptyList(), emptyList(), emptyList())
        val plan = Phd2Log(Path.of("phd2"), setOf(night), listOf(session), 1, 1, emptyList(), Phd2ParseStats(), null,
            NightZoneResolver.ofFixed(ZoneOffset.UTC, ZoneOffset.UTC))
        // A 60 s sub from 22:00 lies inside the frames; at one frame every 2 s, the result counts
        // 30 of them.
        val guided = QualityAnalysis.outcomeOf(sub(t22, 60.0), plan)
        assertEquals(QualityAnalysis.Outcome.Guided(t22, GuideRms(30, 2.0, 2.0), ScaleUnit.ARCSEC), guided)
        // 120 s runs to 22:02, past the last frame, so guiding covers only part of it.
        assertEquals(QualityAnalysis.Outcome.PartlyGuided, QualityAnalysis.outcomeOf(sub(t22, 120.0), plan))
        // An hour later is on a read night but outside the session, so the sub is Unguided.
        assertEquals(QualityAnalysis.Outcome.Unguided, QualityAnalysis.outcomeOf(sub(t22.plusHours(1), 60.0), plan))
        assertEquals(QualityAnalysis.Outcome.NoExposure, QualityAnalysis.outcomeOf(sub(t22, null), plan))
        // The next day is not among the plan's nights, so the result is NotRead even with no
        // exposure given.
        assertEquals(QualityAnalysis.Outcome.NotRead, QualityAnalysis.outcomeOf(sub(t22.plusDays(1), null), plan))

        val subs = listOf(sub(t22, 60.0), sub(t22, 60.0, fwhm = null), sub(t22.plusHours(1), 60.0), sub(t22.plusDays(1), 60.0))
        val report = QualityAnalysis.groupResults(ScoreCalculator.ReadResult(subs, ScoreCalculator.Counts()), plan)
        val f = report.filters.single()
        // One sub is from an unread night and three fall in the filter. Of those three, one is
        // unguided, one lacks fwhm, and one is guided and measured, so it is charted.
        assertEquals(listOf(1, 3, 1, 1, 1), listOf(report.notRead, f.subs, f.unguided, f.unmeasured, f.charted.size))
        assertEquals(ScaleUnit.ARCSEC to 1, f.unit to f.binning)
    }
}
