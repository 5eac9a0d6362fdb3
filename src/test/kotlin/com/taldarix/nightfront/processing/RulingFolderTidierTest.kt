/*
 * Checks RulingFolderTidier, which folds a folder named for an outlier object name into the folder
 * of the panel it merges into. planCorrection returns either a Correction listing moves and
 * refusals, or Blocked while intake is pending. applyCorrection carries out the moves and removes
 * the emptied outlier folder.
 */
package com.taldarix.nightfront.processing

import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue

class RulingFolderTidierTest {
    @Test
    fun `an outlier's folder folds into its panel's folder, refused while a frame name clashes`() {
        val project = Files.createTempDirectory("project")
        val originals = Files.createDirectories(project.resolve("Originals"))
        val calibrated = Files.createDirectories(project.resolve("Calibrated"))
        val outlier = Files.createDirectories(originals.resolve("M31 P1"))
        val panel = Files.createDirectories(originals.resolve("M31 Panel 1"))
        Files.writeString(outlier.resolve("a.fits"), "a")
        Files.writeString(outlier.resolve("b.fits"), "clash")
        Files.writeString(panel.resolve("b.fits"), "b")
        // mergeInto maps lowercase "m31 p1" to "M31 Panel 1", and the lookup still finds the
        // folder "M31 P1", so the match ignores case.
        val context = RulingFolderTidier.Context(
            originals, calibrated, ProjectObjectNames(mergeInto = mapOf("m31 p1" to "M31 Panel 1")),
            listOf("M31 Panel 1", "M31 Panel 2"),
        )

        val clashing = RulingFolderTidier.planCorrection(context)
        assertIs<RulingFolderTidier.TidyResult.Correction>(clashing)
        // A single clashing name refuses the whole folder, so nothing moves, not even a.fits.
        assertTrue(clashing.isNoop && clashing.refused.single().reason.startsWith("1 frame name(s) exist in both"))

        // With the clash gone, only a.fits is left, and it moves into the panel folder.
        Files.delete(outlier.resolve("b.fits"))
        val correction = RulingFolderTidier.planCorrection(context)
        assertIs<RulingFolderTidier.TidyResult.Correction>(correction)
        assertEquals(listOf(RulingFolderTidier.Move(outlier.resolve("a.fits"), panel.resolve("a.fits"))), correction.moves)
        val result = RulingFolderTidier.applyCorrection(correction)
        assertEquals(1, result.moved)
        // The emptied outlier folder is deleted and leftBehind is empty.
        assertTrue(Files.exists(panel.resolve("a.fits")) && !Files.exists(outlier) && result.leftBehind.isEmpty())

        // A pending intake gives Blocked in place of a Correction.
        val blocked = RulingFolderTidier.planCorrection(context.copy(intakePending = true))
        assertIs<RulingFolderTidier.TidyResult.Blocked>(blocked)
    }
}
