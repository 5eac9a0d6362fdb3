/*
 * Checks that InboxRouting.buildRoutePlan recognises a staged light whose bytes already sit in the
 * project's Originals. It then checks that commit deletes the staged copy without landing anything
 * in the project.
 */
package com.taldarix.nightfront.processing

import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class InboxRoutingTest {
    @Test
    fun `a staged light whose bytes the project's Originals already hold is a duplicate, so its staged copy is deleted and nothing lands`() {
        val rig = RigFolder(Files.createTempDirectory("rig"), "Rig A")
        val project = ProjectFolder(rig, Files.createDirectories(rig.path.resolve("M31")), "M31")
        val cards = listOf("SIMPLE  = T", "BITPIX  = 16", "NAXIS   = 2", "NAXIS1  = 4", "NAXIS2  = 2",
            "IMAGETYP= 'LIGHT'", "OBJECT  = 'M31'", "END")
        // Each card is padded to 80 bytes and the whole to 5760, two 2880-byte blocks. The same
        // bytes go to both Originals and .intake.
        val bytes = cards.joinToString("") { it.padEnd(80) }.padEnd(5760).toByteArray(Charsets.US_ASCII)
        Files.write(Files.createDirectories(project.path.resolve("Originals/M31")).resolve("m31_001.fits"), bytes)
        val staged = Files.write(Files.createDirectories(rig.path.resolve(".intake")).resolve("m31_001.fits"), bytes)
        val layout = InboxRouting.RigLayout(rig, "", "")
        // The project is mapped to target M31, which is ACTIVE and enabled, so the light has a
        // project to route to.
        val plan = InboxRouting.buildRoutePlan(
            ImportStaging(rig.path.resolve(".intake"), emptyList(), emptyList(), emptyList(), emptyList()),
            listOf(project), mapOf(project to "M31"),
            listOf(ProjectMatcher.TargetRef("M31", category = "ACTIVE", enabled = true)), layout,
            { TargetRanking.factsOf(it, null, 0) },
        )

        assertEquals(InboxRouting.ScopeKind.ORIGINALS, plan.duplicates.single().scope)
        // A plan holding only duplicates counts as empty.
        assertTrue(plan.isEmpty)
        val result = InboxRouting.commit(plan, emptyMap(), layout)
        assertEquals(emptyList(), result.landed)
        assertFalse(Files.exists(staged))
        assertFalse(Files.exists(project.path.resolve("Inbox/m31_001.fits")))
    }
}
