/*
 * Drives LocalJobExecutor against a scripted ProcessingEngine that never starts a real tool. The
 * calibration test checks the order of refusals (photometry on Siril, a missing PixInsight path, a
 * step that is not held). It then reads the generated calibration script, which the engine
 * captures. The stack test lets the engine answer register.js and integration runs by writing JSON
 * result files. It checks the group execution, the stage sequence and the per-frame verdicts the
 * executor builds from those files, plus a per-group refusal when Siril has no executable.
 */
package com.taldarix.nightfront.remote

import com.taldarix.nightfront.processing.CalibrationJob
import com.taldarix.nightfront.processing.CalibrationLevel
import com.taldarix.nightfront.processing.CalibrationTool
import com.taldarix.nightfront.processing.CosmeticCorrectionSettings
import com.taldarix.nightfront.processing.FilterBlock
import com.taldarix.nightfront.processing.FrameHeader
import com.taldarix.nightfront.processing.FrameKind
import com.taldarix.nightfront.processing.ImageFormat
import com.taldarix.nightfront.processing.IntegrationRunResult
import com.taldarix.nightfront.processing.LightCheckMode
import com.taldarix.nightfront.processing.PixInsightRunRequest
import com.taldarix.nightfront.processing.PlannedStack
import com.taldarix.nightfront.processing.ProcessingEngine
import com.taldarix.nightfront.processing.ProcessingStep
import com.taldarix.nightfront.processing.RegisteredFrame
import com.taldarix.nightfront.processing.RegistrationRunResult
import com.taldarix.nightfront.processing.RigRunFolders
import com.taldarix.nightfront.processing.RunOutcome
import com.taldarix.nightfront.processing.SirilCapabilities
import com.taldarix.nightfront.processing.SirilRunRequest
import com.taldarix.nightfront.processing.StackGroup
import com.taldarix.nightfront.processing.StackGroupExecution
import com.taldarix.nightfront.processing.StackGroupKey
import com.taldarix.nightfront.processing.StackGroupPlan
import com.taldarix.nightfront.processing.StackRunRequest
import com.taldarix.nightfront.processing.StackingSettings
import com.taldarix.nightfront.processing.StageResult
import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant
import kotlinx.serialization.json.Json
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue

class LocalJobExecutorTest {
    private val dir: Path = Files.createTempDirectory("executor")

    /**
     * isAvailable is the only switch: the calibration test expects execute to throw
     * IllegalStateException when it is false, and runSuspending just runs its block.
     */
    private class Step(override val isAvailable: Boolean) : ProcessingStep {
        override val displayName: String get() = ""
        override suspend fun <T> runSuspending(label: String, block: suspend () -> T): T = block()
    }

    /**
     * Keeps every stage result in arrival order, so the stack test can check that register ran
     * before integrate.
     */
    private class Sink : LogSink {
        val stages = mutableListOf<StageResult>()
        override fun onMessage(message: String) {}
        override fun onStageComplete(stage: String, result: StageResult) { stages += result }
    }

    /** A PixInsight that registers all frames but the last and integrates what registered. */
    private class ScriptEngine : ProcessingEngine {
        /**
         * Holds the text of the last calibrate.js the executor wrote, for the script assertions.
         */
        var calibration: String? = null
        override fun openSession(path: Path) = SirilCapabilities("none", false)
        override fun runSiril(request: SirilRunRequest, onLine: (String) -> Unit, isCancelled: () -> Boolean, onProgress: (String) -> Unit) =
            RunOutcome.NotStarted("no Siril")
        override fun runStack(request: PixInsightRunRequest, onLine: (String) -> Unit, isCancelled: () -> Boolean): RunOutcome {
            val script = Files.readString(request.script)
            // A calibration run stops here with Cancelled(null) after capturing the script, so no
            // output is produced and the test only inspects the script.
            if (request.script.fileName.toString() == "calibrate.js") {
                calibration = script
                return RunOutcome.Cancelled(null)
            }
            val text = if (request.script.fileName.toString() == "register.js") {
                // Collects each distinct quoted path ending in light, one digit and .fit from the
                // registration script. For light1 to light3, the first two register to
                // "<path>.r.xisf" and light3 fails with "too few stars".
                val frames = Regex("\"([^\"]*light\\d\\.fit)\"").findAll(script).map { it.groupValues[1] }.distinct().toList()
                Json.encodeToString(RegistrationRunResult.serializer(), RegistrationRunResult(1, null, null, frames.first(),
                    frames.mapIndexed { i, f ->
                        if (i < frames.size - 1) RegisteredFrame(f, "$f.r.xisf", true) else RegisteredFrame(f, null, false, error = "too few stars")
                    }))
            } else {
                // Integration always reports an ok master built from 2 frames, the number the
                // register branch marks as registered for three lights.
                Json.encodeToString(IntegrationRunResult.serializer(), IntegrationRunResult(1, null, null, "L", "master.xisf", true, 2))
            }
            Files.writeString(request.result, text)
            // FinishedUnparsed leaves reading request.result to the executor, so the stack
            // assertions check what it parsed from the JSON written just above.
            return RunOutcome.FinishedUnparsed(0)
        }
    }

    private val engine = ScriptEngine()

    /**
     * Neither executable path is set unless given, runs go under dir/runs, and held sets the
     * step's availability.
     */
    private fun executor(held: Boolean = true, pixInsight: Path? = null, siril: Path? = null) =
        LocalJobExecutor(pixInsight, siril, dir.resolve("runs"), null, Step(held), "1.0", engine)

    @Test
    fun `calibration is refused before anything is written, and the script calibrates into staged`() {
        val job = CalibrationJob(listOf(dir.resolve("light1.fit")), null, dir.resolve("dark.xisf"), null, "L")
        fun request(engine: CalibrationTool, photometry: Boolean = false) = CalibrateRequest(
            engine, listOf(job), dir.resolve("out"), CosmeticSource.FromSettings(CosmeticCorrectionSettings.DEFAULT),
            RigRunFolders(null, "run"), "Project", LightCheckMode.CheckedByDispatcher, photometry = photometry,
        )
        // Photometry on Siril is refused even though a Siril path is set.
        val photometry = executor(siril = dir.resolve("siril")).execute(request(CalibrationTool.SIRIL, true), Sink()) { false }
        assertEquals(RunOutcome.NotStarted("Calibrate for photometry runs on PixInsight only."), photometry.outcome)
        val noExe = executor().execute(request(CalibrationTool.PIXINSIGHT), Sink()) { false }
        assertEquals(RunOutcome.NotStarted("No PixInsight executable is set. Use Browse… in App settings › Paths."), noExe.outcome)
        // The missing-executable refusal comes before a run folder or the output folder is
        // created.
        assertNull(noExe.runDir)
        assertFalse(Files.exists(dir.resolve("out")))
        assertFailsWith<IllegalStateException> { executor(held = false).execute(request(CalibrationTool.PIXINSIGHT), Sink()) { false } }

        val run = executor(pixInsight = dir.resolve("PixInsight")).execute(request(CalibrationTool.PIXINSIGHT), Sink()) { false }
        assertEquals(RunOutcome.Cancelled(null), run.outcome)
        // Backslashes become forward slashes so the expected paths match the script text whatever
        // the platform's separator.
        val runDir = run.runDir!!.toString().replace('\\', '/')
        val script = engine.calibration!!
        assertTrue(script.contains("var __resultPath = \"$runDir/result.json\";"), script)
        // Each light is staged as <name>_c.xisf under staged/<filter> in the run folder, and the
        // default cosmetic settings put hot-pixel correction at sigma 10.0.
        assertTrue(script.contains("outs: [\"$runDir/staged/L/light1_c.xisf\"]"), script)
        assertTrue(script.contains("dark: \"${dir.toString().replace('\\', '/')}/dark.xisf\", flat: null, cc: { hot: true, hotSigma: 10.0"), script)
    }

    @Test
    fun `a PixInsight stack integrates what registered, and a Siril stack without Siril is refused per group`() {
        // Three 300 s light frames named light1.fit to light3.fit, the pattern the scripted
        // registration matches.
        val frames = (1..3).map {
            FrameHeader(
                dir.resolve("light$it.fit"), ImageFormat.FITS, FrameKind.LIGHT, false, "L", 300.0, 100, 10, null, null,
                -10.0, -10.0, null, null, Instant.parse("2026-01-10T22:00:00Z"), 1, 1, "M31", null, "LIGHT",
            )
        }
        val group = StackGroupPlan(
            PlannedStack(StackGroup(StackGroupKey("M31", "1x1"), listOf(FilterBlock("L", frames, 0, 2))), emptyList(), null, emptyMap()),
            "M31", dir.resolve("masters"), CalibrationLevel.CALIBRATED_RGB, emptyMap(), emptyMap(), null,
        )
        val groups = mutableListOf<StackGroupExecution>()
        val sink = Sink()
        val request = StackRunRequest(CalibrationTool.PIXINSIGHT, StackingSettings(), listOf(group), dir.resolve("stack"), null)
        // The callback receives each finished group, so its list must equal the single group in
        // the returned execution.
        val ran = assertIs<RunState.Ran>(executor(pixInsight = dir.resolve("PixInsight")).executeStack(request, sink, { false }) { groups += it })
        val execution = ran.execution.groups.single()
        assertEquals(listOf(execution), groups)
        assertEquals(listOf("register", "integrate"), sink.stages.map { it.stage })
        assertTrue(execution.masters.single().ok)
        assertEquals(2, execution.masters.single().stackedFrameCount)
        // One verdict per light, in order: the two registered frames are integrated and light3
        // keeps the engine's failure reason.
        assertEquals(listOf("integrated", "integrated", "failed"), execution.verdicts.map { it.outcome })
        assertEquals("too few stars", execution.verdicts.last().reason)

        // Without a Siril path the run still returns Ran; the refusal is recorded as the group's
        // only stage error and as a failed master.
        val siril = executor().executeStack(request.copy(engine = CalibrationTool.SIRIL), Sink(), { false })
        val refused = assertIs<RunState.Ran>(siril).execution.groups.single()
        assertEquals("No Siril executable is set. Use Browse… in App settings › Paths.", refused.stages.single().error)
        assertFalse(refused.masters.single().ok)
    }
}
