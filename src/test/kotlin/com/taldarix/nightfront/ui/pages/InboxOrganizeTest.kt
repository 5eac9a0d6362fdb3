/*
 * Tests the whole organize flow for one rig. ProcessingBuildJob builds a routing plan from the
 * intake folder, BuildTask reports what a set of decisions would discard, and PlacingProgressTask
 * carries out the plan. One light joins the existing M31 project. The other light's object has no
 * project, so it gets a new project only when a CreateProject decision names it.
 */
package com.taldarix.nightfront.ui.pages

import com.taldarix.nightfront.processing.ImportStaging
import com.taldarix.nightfront.processing.InboxRouting
import com.taldarix.nightfront.processing.ProjectMatcher
import com.taldarix.nightfront.processing.resolveIntakeDir
import com.taldarix.nightfront.ui.BlinkReviewer
import com.taldarix.nightfront.ui.BuildTask
import com.taldarix.nightfront.ui.PlacingProgressTask
import com.taldarix.nightfront.ui.ProcessingBuildJob
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class InboxOrganizeTest {
    /**
     * Creates the folder, then writes a header-only 4 × 2 light with the given OBJECT, padded to
     * two 2880-byte blocks.
     */
    private fun light(dir: Path, name: String, objectName: String): Path {
        val cards = listOf("SIMPLE  = T", "BITPIX  = 16", "NAXIS   = 2", "NAXIS1  = 4", "NAXIS2  = 2",
            "IMAGETYP= 'LIGHT'", "OBJECT  = '$objectName'", "FILTER  = 'Ha'", "EXPTIME = 300.0", "END")
        return Files.write(Files.createDirectories(dir).resolve(name),
            cards.joinToString("") { it.padEnd(80) }.padEnd(5760).toByteArray(Charsets.US_ASCII))
    }

    @Test
    fun `organize routes a light of a project's target into its Inbox and creates the project the user names for the other`() = runBlocking {
        val root = Files.createTempDirectory("rigs")
        val rigDir = root.resolve("Rig A")
        // This original makes Active/M31 an existing project. It is not in intake, so it is not
        // routed again.
        light(rigDir.resolve("Active/M31/Originals"), "m31_001.fits", "M31")
        val intake = rigDir.resolve(".intake")
        light(intake, "m31_002.fits", "M31")
        light(intake, "ngc7000_001.fits", "NGC 7000")
        val targets = listOf(ProjectMatcher.TargetRef("M31", category = "ACTIVE", enabled = true))
        val rig = scanRigs(root, targets).single()
        val layout = rig.view.toSnapshot()
        val staging = ImportStaging(resolveIntakeDir(rig.view.folder), emptyList(), emptyList(), emptyList(), emptyList())

        val plan = ProcessingBuildJob(rig.projects, layout, rig.view.index, staging, targets).runSuspend()
        // Only the intake's M31 light is routed, so the project's entry counts one frame, not two.
        assertEquals(listOf("M31" to 1), plan.routed.map { it.project.name to it.frames.size })
        val group = plan.unroutable.single()
        // With no decision, the NGC 7000 frame is reported in deleted. The file itself stays on
        // disk, because placing moves it later.
        assertEquals(listOf(intake.resolve("ngc7000_001.fits")), BuildTask({ plan }, emptyMap()).runSuspend().deleted)

        // The decision is keyed by the group and uses the group's target folder name, so the frame
        // is kept and nothing is reported as deleted.
        val decisions = mapOf(group.key to InboxRouting.Decision.CreateProject(group.targetFolderName))
        assertEquals(emptyList(), BuildTask({ plan }, decisions).runSuspend().deleted)
        val reviewer = BlinkReviewer(this, {}, {}, {}, {}, {}, { null }, {})
        val result = PlacingProgressTask(plan, decisions, layout, reviewer).runPlacing(this)

        assertEquals(emptyList(), result.failures)
        assertTrue(Files.isRegularFile(rigDir.resolve("Active/M31/Inbox/m31_002.fits")))
        assertTrue(Files.isRegularFile(rigDir.resolve("Active/NGC 7000/Inbox/ngc7000_001.fits")))
        // After placing, both lights have left the intake folder.
        assertEquals(emptyList(), Files.list(intake).use { it.toList() })
    }
}
