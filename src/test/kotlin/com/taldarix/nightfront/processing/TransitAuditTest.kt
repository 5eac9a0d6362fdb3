/*
 * Checks TransitAudit.audit on an ImageGrouping.FitsSet for a transit folder. The audit lists
 * master copies to make in bias, dark, flat order, feeds the bias copy into the flat, and builds
 * one calibration job for the lights. It collects messages for a linked photometry folder, unread
 * kinds, bias refusals, and lights missing DATE-OBS or EXPTIME.
 */
package com.taldarix.nightfront.processing

import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant
import java.time.ZoneId
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

class TransitAuditTest {
    @TempDir
    lateinit var dir: Path

    /**
     * Every frame has filter V and a site location. Exposure and date can be set to null to
     * trigger the header messages.
     */
    private fun frame(name: String, kind: FrameKind, exposure: Double?, date: Instant? = Instant.parse("2026-01-10T22:00:00Z")) =
        FrameHeader(
            dir.resolve(name), ImageFormat.FITS, kind, false, "V", exposure, 100, 10, null, null, -10.0, null,
            null, null, date, 1, 1, null, null, kind.name,
            conditions = FrameConditions(siteLatDeg = 48.0, siteLongDeg = 11.0),
        )

    /**
     * Groups two frames of one kind, and single() requires that they form exactly one group.
     */
    private fun group(kind: FrameKind, exposure: Double) = ImageGrouping.framesForBand(
        listOf(frame("${kind.name}1.fits", kind, exposure), frame("${kind.name}2.fits", kind, exposure)),
        ZoneId.of("UTC"), false, kind,
    ).single()

    /**
     * The single Choice pairs the lights with a 2 s flat group, a 60 s dark group and the given
     * bias, which may be null.
     */
    private fun set(lights: List<FrameHeader>, bias: MasterGroup?, unread: Set<FrameKind> = emptySet(), biasRefusals: List<String> = emptyList()) =
        ImageGrouping.FitsSet(
            transit = ImageGrouping.Light(dir.resolve("WASP-12b")),
            lights = lights,
            choices = listOf(ImageGrouping.Choice(
                ImageGrouping.Settings(LightGroupKey("V", 100, 10, null, -10, 60.0, "1x1", null), null),
                lights, group(FrameKind.FLAT, 2.0), group(FrameKind.DARK, 60.0), bias,
            )),
            biasRefusals = biasRefusals,
            unreadKinds = unread,
        )

    /**
     * This is lazy because TempDir sets dir only after the instance is constructed.
     */
    private val lights by lazy { listOf(frame("L1.fits", FrameKind.LIGHT, 60.0), frame("L2.fits", FrameKind.LIGHT, 60.0)) }

    @Test
    fun `a complete set is ready, its masters named once and its lights in one job`() {
        val report = TransitAudit.audit(set(lights, group(FrameKind.BIAS, 0.0)))
        assertEquals(emptyList(), report.messages)
        // The copies come in bias, dark, flat order.
        assertEquals(listOf(FrameKind.BIAS, FrameKind.DARK, FrameKind.FLAT), report.copies.map { it.kind })
        // The flat is made from the bias copy named before it.
        assertEquals(report.copies[0].output, report.copies[2].source)
        val job = report.jobs.single()
        assertEquals(lights.map { it.path }, job.lights)
        assertEquals(report.copies[1].output, job.masterDark)
        // Masters are written under the transit folder's photometry/masters.
        assertTrue(job.masterFlat!!.startsWith(dir.resolve("WASP-12b/photometry/masters")))
    }

    @Test
    fun `missing lights, bias and keywords and a linked folder are refused`() {
        Files.createDirectories(dir.resolve("elsewhere"))
        Files.createDirectories(dir.resolve("WASP-12b"))
        // photometry is made a symlink to elsewhere, which the audit has to report.
        Files.createSymbolicLink(dir.resolve("WASP-12b/photometry"), dir.resolve("elsewhere"))
        val undated = frame("L3.fits", FrameKind.LIGHT, null, date = null)
        // No bias, unread lights and a bias refusal are combined with a light that has neither
        // date nor exposure.
        val report = TransitAudit.audit(set(lights + undated, null, setOf(FrameKind.LIGHT), listOf("no bias matches the V flat")))
        // The messages come in a fixed order: link, unread kinds, refusals, then missing-header
        // counts with an example file name.
        assertEquals(listOf(
            "photometry in WASP-12b is a junction or link — make it a real folder",
            "some lights in WASP-12b were not read (online-only or unreadable)",
            "no bias matches the V flat",
            "1 light has no DATE-OBS — e.g. L3.fits",
            "1 light has no EXPTIME — e.g. L3.fits",
        ), report.messages)
        // Without a bias no bias copy is listed, but the dark and flat copies still are.
        assertEquals(listOf(FrameKind.DARK, FrameKind.FLAT), report.copies.map { it.kind })
    }
}
