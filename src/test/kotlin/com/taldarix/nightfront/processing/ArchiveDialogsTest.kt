/*
 * Checks the text ArchiveDialogs.restoreMessage builds from an archived build and a
 * MasterArchiver.Outcome, both for a clean restore and for one with move problems and a failed log
 * write.
 */
package com.taldarix.nightfront.processing

import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals

class ArchiveDialogsTest {
    /**
     * The files are given as b then a, but both expected messages list a.xisf first, so the names
     * come out ordered.
     */
    private val build = MasterArchiver.ArchivedBuild(
        FrameKind.DARK, null,
        listOf("b.xisf", "a.xisf").map { MasterArchiver.ArchivedFile(Path.of("archive", it), Path.of("lib", it)) }, null, null,
    )

    @Test
    fun `a restore names the build's files, the move's problems and a failed log line`() {
        assertEquals("Restored a.xisf + b.xisf to the library.",
            ArchiveDialogs.restoreMessage(build, MasterArchiver.Outcome(true, emptyList(), emptyList())))
        assertEquals("a.xisf + b.xisf: locked; no space\nthe archive log was not written",
            ArchiveDialogs.restoreMessage(build,
                MasterArchiver.Outcome(false, emptyList(), listOf("locked", "no space"), "the archive log was not written")))
    }
}
