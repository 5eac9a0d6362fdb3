/*
 * Exercises PanelMigrationPlanner.plan, which compares lights under Originals/<panel> with
 * calibrated frames to decide whether Calibrated must be split into per-panel folders. It returns
 * CanMigrate with its moves, LostFrames when a calibrated file traces to a light name that more
 * than one panel holds, or UpToDate once layoutVersion is set. The Context lambda gets a panel
 * from an object name.
 */
package com.taldarix.nightfront.processing

import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs

class PanelMigrationPlannerTest {
    private val project = ProjectFolder(RigFolder(Path.of("/rig"), "Rig"), Path.of("/rig/Active/M31"), "M31")

    private fun frame(path: String, objectName: String) = FrameHeader(
        Path.of(path), ImageFormat.FITS, FrameKind.LIGHT, false, "Ha", 300.0, 100, 10, null, null, -10.0, null,
        null, null, null, 1, 1, objectName, null, "LIGHT",
    )

    /**
     * The resolver takes whatever follows "M31 " in the object name, so "M31 P1" gives "P1". A
     * name without that prefix, or with nothing after it, gives null.
     */
    private fun context(lights: List<FrameHeader>, calibrated: List<FrameHeader>) = PanelMigrationPlanner.Context(
        project, lights, calibrated, { name -> name?.substringAfter("M31 ", "")?.ifEmpty { null } },
        "Calibrated", layoutVersion = 0, inboxPending = false, intakePending = false,
    )

    @Test
    fun `calibrated frames move into their panel folders, and a name two panels shared is reported lost`() {
        val lights = listOf(frame("/rig/Active/M31/Originals/P1/a.fits", "M31 P1"), frame("/rig/Active/M31/Originals/P2/b.fits", "M31 P2"))
        // a_c.xisf sits loose in Calibrated while b_c.xisf is already in P2, so the plan expects
        // one move only.
        val calibrated = listOf(frame("/rig/Active/M31/Calibrated/a_c.xisf", "M31 P1"), frame("/rig/Active/M31/Calibrated/P2/b_c.xisf", "M31 P2"))
        val migrate = PanelMigrationPlanner.plan(context(lights, calibrated))
        assertIs<PanelMigrationPlanner.MigrationResult.CanMigrate>(migrate)
        assertEquals(
            listOf(PanelMigrationPlanner.Move(Path.of("/rig/Active/M31/Calibrated/a_c.xisf"), Path.of("/rig/Active/M31/Calibrated/P1/a_c.xisf"))),
            migrate.moves,
        )

        // Both panels hold a light named L_001.fits, so one loose L_001_c.xisf matches two lights.
        val shared = listOf(frame("/rig/Active/M31/Originals/P1/L_001.fits", "M31 P1"), frame("/rig/Active/M31/Originals/P2/L_001.fits", "M31 P2"))
        val lost = PanelMigrationPlanner.plan(context(shared, listOf(frame("/rig/Active/M31/Calibrated/L_001_c.xisf", "M31 P2"))))
        assertIs<PanelMigrationPlanner.MigrationResult.LostFrames>(lost)
        // The Loss records the light's file name, its filter, the panel given by the calibrated
        // frame's object name, and the other panel that shares the name.
        assertEquals(PanelMigrationPlanner.Loss("L_001.fits", "Ha", "P2", listOf("P1")), lost.losses.single())

        // A layoutVersion of 1 gives UpToDate even though the loose file is still there.
        assertIs<PanelMigrationPlanner.MigrationResult.UpToDate>(
            PanelMigrationPlanner.plan(context(lights, calibrated).copy(layoutVersion = 1)),
        )
    }
}
