/*
 * Checks MasterArchiver in four steps. It moves a master build out of the rig into the archive,
 * then lists it back with its kind and reason. It refuses to archive a file already there, and it
 * restores the build to its former path.
 */
package com.taldarix.nightfront.processing

import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class MasterArchiverTest {
    private val rig: Path = Files.createTempDirectory("rig")

    /**
     * Wraps a header as a library dark master; only the path changes between uses.
     */
    private fun master(path: Path) = ResolvedMaster(
        FrameHeader(path, ImageFormat.XISF, FrameKind.DARK, true, null, 300.0, 100, 10, null, null, -10.0, -10.0,
            null, null, Instant.parse("2026-01-10T22:00:00Z"), 1, 1, null, null, "Master Dark"),
        FileLocation.LIBRARY, 100, 10, null, -10, 300.0, "1x1", null, null, emptyMap(),
    )

    @Test
    fun `a master build moves into the archive with a log line and is restored to its place`() {
        val dark = Files.createDirectories(rig.resolve("Darks")).resolve("MasterDark_300s.xisf")
        Files.writeString(dark, "x")
        val build = ReviewEngine.MasterBuild(FrameKind.DARK, Instant.parse("2026-01-10T22:00:00Z"), listOf(master(dark)))
        val archived = MasterArchiver.archiveBuild(rig, build, "replaced")
        assertTrue(archived.ok, archived.problems.toString())
        assertFalse(Files.exists(dark))
        val listed = MasterArchiver.listArchivedBuilds(rig).single()
        assertEquals(FrameKind.DARK, listed.kind)
        assertEquals("replaced", listed.reason)

        // The build now points at the archived copy, which archiveBuild refuses.
        val again = MasterArchiver.archiveBuild(rig, build.copy(files = listOf(master(listed.files.single().archivedPath))), "x")
        assertFalse(again.ok)
        // Restoring puts the dark back at its original Darks path.
        assertTrue(MasterArchiver.restoreBuild(rig, listed).ok)
        assertTrue(Files.exists(dark))
    }
}
