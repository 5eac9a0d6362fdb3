/*
 * Follows RejectedFlatMover from plan to execution. planMoves takes the rejected flats, finds the
 * rigs whose scanned folders hold them, and picks an ignored-folder name those rigs share. It then
 * reruns the master planner on the remaining flats to report masters that will no longer build.
 * executeMoves moves the files, and a frame outside every rig is refused.
 */
package com.taldarix.nightfront.processing

import com.taldarix.nightfront.processing.InboxMover.Verdict
import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant
import java.time.ZoneId
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue

class RejectedFlatMoverTest {
    /**
     * The flats differ only in path and in a one-minute offset, so the planner sees one set of
     * four, which matches the before count below.
     */
    private fun flat(path: Path, minute: Long) = FrameHeader(
        path, ImageFormat.FITS, FrameKind.FLAT, false, "L", 1.0, 100, 10, null, null, null, null, null, null,
        Instant.parse("2026-03-01T20:00:00Z").plusSeconds(minute * 60), 1, 1, "flat", null, "FLAT",
    )

    @Test
    fun `a rejected flat moves into the ignored folder every serving rig shares, and the masters are re-planned`() {
        val base = Files.createTempDirectory("rig")
        val inbox = Files.createDirectories(base.resolve("inbox"))
        val flats = (1..4).map { i -> flat(Files.writeString(inbox.resolve("f$i.fits"), "x"), i.toLong()) }
        // Rig A scans the inbox and lists " Rejected" and "trash", while rig B scans its parent
        // and lists "TRASH". The moves are expected in inbox/trash, so names are matched without
        // regard to case.
        val rigs = listOf(
            RejectedFlatMover.ServingRig("A", listOf(inbox), listOf(" Rejected", "trash")),
            RejectedFlatMover.ServingRig("B", listOf(base), listOf("TRASH")),
        )
        val planner = { frames: List<FrameHeader> -> CalibrationPlanner.plan(frames, emptyList(), ZoneId.of("UTC")) }
        val plan = RejectedFlatMover.planMoves(
            flats, mapOf(flats[0].path to Verdict.REJECTED, flats[1].path to Verdict.REJECTED), rigs, flats, planner,
            options = MasterPlanOptions(minFrames = 3),
        )
        assertIs<RejectedFlatMover.PlanOutcome.Commit>(plan)
        assertEquals(listOf(inbox.resolve("trash/f1.fits"), inbox.resolve("trash/f2.fits")), plan.moves.map { it.destination })
        // accepted counts the two flats that were not rejected.
        assertEquals(2, plan.accepted)
        assertTrue(plan.findings.any { it is RejectedFlatMover.Finding.WillNotBuild && it.before == 4 && it.after == 2 })

        // The instant is the execution time, and a new FileTransfer carries out the moves.
        val result = RejectedFlatMover.executeMoves(plan, Instant.parse("2026-03-02T10:00:00Z"), FileTransfer())
        assertEquals(plan.moves.map { it.destination }, result.rejected)
        // The file now exists only at its destination.
        assertTrue(Files.exists(inbox.resolve("trash/f1.fits")) && !Files.exists(flats[0].path))

        // A frame outside every rig's scanned folders is refused rather than guessed.
        val outside = flat(Files.createTempDirectory("elsewhere").resolve("g.fits"), 9)
        val refused = RejectedFlatMover.planMoves(listOf(outside), mapOf(outside.path to Verdict.REJECTED), rigs, emptyList(), planner)
        assertIs<RejectedFlatMover.PlanOutcome.Refused>(refused)
    }
}
