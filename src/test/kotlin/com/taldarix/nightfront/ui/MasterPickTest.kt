/*
 * Tests how BlinkReviewer's calibration plan reports missing master frames for each light group,
 * how hand-picked masters fill those gaps, and what Calibrate then does. Each test builds a rig
 * folder with an M31 project of two Ha lights. withPixInsight sets a PixInsight path to an
 * executable that does not exist and a fresh working folder, and resets both afterwards. Each
 * outcome is read from the reason text on the session that the coroutineScope block returns.
 */
package com.taldarix.nightfront.ui

import com.taldarix.nightfront.processing.FileLocation
import com.taldarix.nightfront.processing.FrameHeader
import com.taldarix.nightfront.processing.FrameKind
import com.taldarix.nightfront.processing.ImageFormat
import com.taldarix.nightfront.processing.ProcessingIndex
import com.taldarix.nightfront.processing.ProjectFolder
import com.taldarix.nightfront.processing.ProjectMatcher
import com.taldarix.nightfront.processing.ResolvedMaster
import com.taldarix.nightfront.processing.RigFolder
import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class MasterPickTest {
    private val root: Path = Files.createTempDirectory("rigs")
    private val rig = RigView(RigFolder(Files.createDirectories(root.resolve("Rig")), "Rig"), ProcessingIndex(), null, null)
    private val folder = ProjectFolder(rig.folder, Files.createDirectories(rig.folder.path.resolve("M31")), "M31")
    /**
     * Two Ha light headers sixty seconds apart. All other settings are the same, and the dark
     * below copies them.
     */
    private val lights = (0L..1L).map {
        FrameHeader(folder.path.resolve("Originals/L$it.xisf"), ImageFormat.XISF, FrameKind.LIGHT, false, "Ha", 300.0, 100, 50, null,
            null, -10.0, -10.0, null, null, Instant.parse("2026-01-01T22:00:00Z").plusSeconds(60 * it), 1, 1, "M31", "Cam", null)
    }
    /**
     * The dark copies the first light's header, so its settings match the lights. It is marked as
     * a project-local master.
     */
    private val dark = ResolvedMaster(lights[0].copy(path = folder.path.resolve("Calibration/dark.xisf"), imageType = FrameKind.DARK,
        isMaster = true), FileLocation.PROJECT_LOCAL, 100, 50, null, -10, 300.0, "1x1", null, null, emptyMap())

    /**
     * Wraps the lights and the given masters as an object-matched project named M31, with no
     * associations and with no online-only or failed files.
     */
    private fun project(masters: List<ResolvedMaster>) = ProjectView(rig, folder,
        ProjectMatcher.ProjectMatch(folder, "M31", ProjectMatcher.MatchKind.OBJECT, emptyList()), "M31", lights,
        localMasters = masters, associations = emptyList(), onlineOnly = 0, failed = 0)

    /** Runs [block] with PixInsight set to a missing executable and a fresh working folder, which it gets. */
    private fun withPixInsight(block: suspend (Path) -> Unit) = runBlocking {
        // Both store settings and user.home are reset in finally, so later tests see neither the
        // missing executable nor this working folder.
        val home = System.getProperty("user.home")
        System.setProperty("user.home", Files.createTempDirectory("home").toString())
        val work = Files.createTempDirectory("work")
        try {
            ProcessingSettingsStore.setPixInsightPath(root.resolve("PixInsight").resolve("PixInsight.exe").toString())
            ProcessingSettingsStore.setWorkingFolder(work.toString())
            block(work)
        } finally {
            ProcessingSettingsStore.setPixInsightPath(null)
            ProcessingSettingsStore.setWorkingFolder(null)
            System.setProperty("user.home", home)
        }
    }

    @Test
    fun `a library flat picked from the masters tree fills the flat gap and Calibrate uses it`() = withPixInsight {
        // Builds a minimal FITS header. Each card is padded to 80 characters and the whole is
        // padded to a multiple of 2880 bytes: 13 cards take 1040 bytes, which rounds up to 2880.
        val header = (listOf("SIMPLE  = T", "BITPIX  = 16", "NAXIS   = 2", "NAXIS1  = 1", "NAXIS2  = 1", "IMAGETYP= 'Master Flat'",
            "FILTER  = 'OIII'", "GAIN    = 100", "OFFSET  = 50", "XBINNING= 1", "YBINNING= 1", "DATE-OBS= '2026-01-01T18:00:00'", "END"))
            .joinToString("") { it.padEnd(80) }.let { it.padEnd((it.length + 2879) / 2880 * 2880) }
        // This flat's OIII filter differs from the lights' Ha.
        val flat = Files.createDirectories(rig.folder.path.resolve("Calibration Library/Flats")).resolve("flat-OIII.fits")
        // One zero-filled 2880-byte data block follows the header, which is enough for the 1×1
        // 16-bit image.
        Files.write(flat, header.toByteArray() + ByteArray(2880))
        val project = project(listOf(dark))
        val session = coroutineScope {
            val reviewer = BlinkReviewer(this, {}, {}, {}, {}, {}, { null }, {})
            val (masters, plan) = reviewer.calibrationPlan(project)
            val group = plan.single()
            // The project's dark covers the dark gap, so only the flat is missing.
            assertEquals(listOf(FrameKind.FLAT), group.gaps.map { it.kind })
            val view = MasterTreeBuilder.View(true, true, false, { null }, LocalDate.now(), ZoneOffset.UTC) { null }
            // The OIII flat does not match the Ha group, so it lands in the single section, Other
            // masters, rather than among the fitting ones.
            val model = MasterTreeBuilder.buildModel(MasterTreeBuilder.dropShadowedCopies(masters, setOf(FrameKind.FLAT)),
                { MasterTreeBuilder.matchesTarget(FrameKind.FLAT, it, group.group.key) }, emptySet(), view, true)
            assertEquals("Other masters", model.sections.single().label)
            val leaf = MasterTreeBuilder.leavesOf(model.sections.single()).single()
            // A pick is keyed by the light group and the frame kind it fills.
            reviewer.pickedMasters = mapOf((group.group.key to FrameKind.FLAT) to leaf.master)
            reviewer.calibrate(project)
        }
        // The picked flat reaches the calibration job, where PixInsight's refusal of a FITS master names it.
        assertTrue(session.reason.orEmpty().startsWith("PixInsight cannot calibrate with the FITS master flat-OIII.fits"), session.reason)
    }

    @Test
    fun `a group that still misses a master is left out of Calibrate, and a picked dark fills the dark-or-bias gap`() = withPixInsight {
        val project = project(emptyList())
        val session = coroutineScope {
            val reviewer = BlinkReviewer(this, {}, {}, {}, {}, {}, { null }, {})
            // With no masters at all, the group lacks a dark, a bias and a flat.
            val group = reviewer.calibrationPlan(project).second.single()
            assertEquals(setOf(FrameKind.DARK, FrameKind.BIAS, FrameKind.FLAT), group.gaps.map { it.kind }.toSet())
            reviewer.pickedMasters = mapOf((group.group.key to FrameKind.DARK) to dark)
            // One picked dark clears both the DARK and the BIAS gap and leaves only the flat.
            assertEquals(listOf(FrameKind.FLAT), reviewer.withPicks(group).gaps.map { it.kind })
            reviewer.calibrate(project)
        }
        // The flat is still missing, so Calibrate leaves the group out, has nothing to run, and
        // reports the nothing-to-calibrate notice for M31.
        assertEquals(StatusMessages.nothingToCalibrateNotice("M31"), session.reason)
    }
}
