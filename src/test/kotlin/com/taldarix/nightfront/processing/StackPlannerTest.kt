/*
 * Checks StackPlanner.plan, which turns one planned group of lights into either a Refused reason
 * or a Ready plan whose integration job runs Siril one stage at a time. The integration script is
 * built from the .seq files in the work directory when scriptText is called. Frames that failed
 * registration therefore shift each filter's positions in the registered sequence. The tests write
 * those sequence files by hand, as Siril would leave them.
 */
package com.taldarix.nightfront.processing

import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertTrue

class StackPlannerTest {
    private val dir: Path = Files.createTempDirectory("stackplan")

    private fun frame(i: Int, filter: String) = FrameHeader(
        dir.resolve("c_$i.fit"), ImageFormat.FITS, FrameKind.LIGHT, false, filter, 300.0, 100, 10, null, null,
        -10.0, -10.0, null, null, null, 1, 1, "M31", null, "LIGHT",
    )

    /**
     * channelCountOf reports one channel for every frame.
     */
    private fun request(blocks: List<FilterBlock>, blocked: String? = null) = StackPlanner.StackRequest(
        plan = PlannedStack(StackGroup(StackGroupKey("M31", null), blocks), emptyList(), blocked, emptyMap()),
        settings = StackingSettings(), label = "fallback", workdir = dir.resolve("work"),
        destination = dir.resolve("out"), readsXisf = true, generatedAt = "2026-01-01", appVersion = "1.0",
        channelCountOf = { 1 },
    )

    @Test
    fun `a group becomes one Siril job per stage and its integration stacks the registered sequence`() {
        // Each block's two trailing numbers match its frame range, 1-3 for L and 4-6 for Ha.
        val blocks = listOf(
            FilterBlock("L", (1..3).map { frame(it, "L") }, 1, 3),
            FilterBlock("Ha", (4..6).map { frame(it, "Ha") }, 4, 6),
        )
        val ready = assertIs<StackPlanner.StackOutcome.Ready>(StackPlanner.plan(request(blocks)))
        val group = ready.prepared.createIntegrationJob()
        assertEquals(
            listOf(PipelineStage.CONVERT, PipelineStage.BACKGROUND_EXTRACTION, PipelineStage.REGISTER,
                PipelineStage.APPLY_REGISTRATION, PipelineStage.INTEGRATE),
            group.stages.map { it.stage },
        )
        // All six frames are staged under the new names light_00001 to light_00006, in block
        // order.
        assertEquals(listOf("light_00001.fit", "light_00006.fit"),
            listOf(group.stages[0].job.stageIn.first(), group.stages[0].job.stageIn.last()).map { it.destination.fileName.toString() })
        assertTrue(group.stages[0].job.scriptText().contains("convert light -out=.."))
        assertTrue(group.stages[2].job.scriptText().contains("register bkg_light_ -2pass"))
        assertTrue(group.stages[3].job.scriptText().contains("seqapplyreg bkg_light_"))
        // Only the integration stage cleans the work directory, so the earlier stages leave their
        // files for the stages that follow.
        assertEquals(listOf(false, false, false, false, true), group.stages.map { it.job.cleanupWorkdir })
        // Each block gets one master, named object_filter.
        assertEquals(listOf("M31_L", "M31_Ha"), group.masters.map { it.sirilOutput.fileName.toString().removeSuffix(".fit") })

        // Frame 2 failed registration: the registered sequence holds five frames, and L keeps positions 1-2.
        val work = Files.createDirectories(dir.resolve("work"))
        // The input sequence lists frame 2 with a 0 flag, and the registered sequence leaves it
        // out and keeps five frames.
        Files.writeString(work.resolve("bkg_light_.seq"),
            "S 'bkg_light_' 1 6 5 0 1\n" + (1..6).joinToString("") { "I $it ${if (it == 2) 0 else 1}\n" })
        Files.writeString(work.resolve("r_bkg_light_.seq"),
            "S 'r_bkg_light_' 1 5 5 0 1\n" + listOf(1, 3, 4, 5, 6).joinToString("") { "I $it 1\n" })
        val integration = group.stages.last().job.scriptText()
        // Once frame 2 is gone, L's frames 1 and 3 sit at positions 1-2 and Ha's frames 4-6 at
        // positions 3-5 of r_bkg_light_.
        assertTrue(integration.contains("select r_bkg_light_ 1 2\n"), integration)
        assertTrue(integration.contains("select r_bkg_light_ 3 5\n"), integration)
        assertTrue(integration.contains("-out=M31_Ha -32b"), integration)
        // The note counts the difference between the six input frames and the five registered
        // ones.
        assertEquals("1 of 6 frame(s) failed registration and are not in the stacked sequence",
            group.stages[3].noteAfter?.invoke())
    }

    @Test
    fun `a blocked plan, a group with no stackable filter and an unreadable sequence are refused`() {
        val blocks = listOf(FilterBlock("L", (1..3).map { frame(it, "L") }, 1, 3))
        // The blocked reason comes back with a prefix as the refusal.
        val blocked = assertIs<StackPlanner.StackOutcome.Refused>(StackPlanner.plan(request(blocks, "no darks")))
        assertEquals("this group cannot be stacked: no darks", blocked.reason)
        // A group with no filter blocks is refused as well.
        assertIs<StackPlanner.StackOutcome.Refused>(StackPlanner.plan(request(emptyList())))
        val ready = assertIs<StackPlanner.StackOutcome.Ready>(StackPlanner.plan(request(blocks)))
        val integration = ready.prepared.createIntegrationJob().stages.last()
        // This test's temp folder holds no .seq files, so building the integration script throws.
        assertFailsWith<IllegalArgumentException> { integration.job.scriptText() }
    }
}
