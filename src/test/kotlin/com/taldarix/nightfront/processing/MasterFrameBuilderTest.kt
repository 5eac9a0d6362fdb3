/*
 * Covers two steps of building calibration masters. CalibrationPlanner.plan groups bias, dark and
 * flat subs and states why a group is blocked. MasterFrameBuilder.buildMasters turns a MastersRun
 * into engine requests for each CalibrationTool. A RecordingEngine keeps every request and answers
 * Cancelled, so the test reads what would run without running it.
 */
package com.taldarix.nightfront.processing

import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant
import java.time.ZoneOffset
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue

class MasterFrameBuilderTest {
    private val dir: Path = Files.createTempDirectory("masters")

    private fun header(name: String, kind: FrameKind, exposure: Double, filter: String? = null) = FrameHeader(
        dir.resolve(name), ImageFormat.FITS, kind, false, filter, exposure, 100, 10, null, null,
        -10.0, -10.0, null, null, Instant.parse("2026-01-10T22:00:00Z"), 1, 1, null, null, kind.name,
    )

    private fun master(name: String, kind: FrameKind) = ResolvedMaster(
        header(name, kind, 0.0).copy(isMaster = true), FileLocation.LIBRARY, 100, 10, null, -10, 0.0, "1x1", null,
        null, emptyMap(),
    )

    /** Records what the builder hands the engine, and answers as a Siril that reads XISF. */
    private class RecordingEngine : ProcessingEngine {
        val siril = mutableListOf<SirilRunRequest>()
        val pixInsight = mutableListOf<PixInsightRunRequest>()
        override fun openSession(path: Path) = SirilCapabilities("siril 1.4.0", true)
        override fun runStack(request: PixInsightRunRequest, onLine: (String) -> Unit, isCancelled: () -> Boolean): RunOutcome {
            pixInsight += request
            // Answering Cancelled lets the test inspect the request without any tool starting.
            return RunOutcome.Cancelled(null)
        }
        override fun runSiril(request: SirilRunRequest, onLine: (String) -> Unit, isCancelled: () -> Boolean, onProgress: (String) -> Unit): RunOutcome {
            siril += request
            return RunOutcome.Cancelled(null)
        }
    }

    @Test
    fun `frames are grouped into masters and flats wait for a bias to calibrate them`() {
        val frames = (1..3).map { header("b$it.fit", FrameKind.BIAS, 0.0) } +
            (1..2).map { header("d$it.fit", FrameKind.DARK, 300.0) } +
            (1..3).map { header("f$it.fit", FrameKind.FLAT, 2.0, "L") }
        val alone = CalibrationPlanner.plan(frames, emptyList(), ZoneOffset.UTC)
        assertEquals(listOf(FrameKind.BIAS, FrameKind.DARK, FrameKind.FLAT), alone.groups.map { it.kind })
        assertNull(alone.groups[0].blocked)
        // Two darks fall short of the three-sub minimum stated in the reason.
        assertEquals("only 2 subs; at least 3 needed", alone.groups[1].blocked)
        // With no master bias given, the flats group is blocked even though it has three subs.
        assertEquals("no master bias for these flats — build the bias first", alone.groups[2].blocked)

        val bias = master("MasterBias.xisf", FrameKind.BIAS)
        val withBias = CalibrationPlanner.plan(frames, listOf(bias), ZoneOffset.UTC)
        val flats = withBias.groups.single { it.kind == FrameKind.FLAT }
        // Given a library bias, the flats group takes it to calibrate with and is no longer
        // blocked.
        assertEquals(bias, flats.calibrateWith)
        assertNull(flats.blocked)
    }

    @Test
    fun `Siril builds one job per master and PixInsight one script, refusing a FITS flat prepass`() {
        // The bias master is a FITS file on disk; the SIRIL run accepts it, while the PIXINSIGHT
        // run refuses it.
        val precal = Files.writeString(dir.resolve("MasterBias.fit"), "x")
        // One flat job holds three subs, its final library path, the bias to calibrate with, and
        // one keyword to stamp on the master.
        val flats = PixInsightScriptWriter.MasterBuildJob(
            FrameKind.FLAT, (1..3).map { dir.resolve("f$it.fit") }, dir.resolve("lib/MasterFlat_L.fit"), precal,
            FrameKind.BIAS, listOf(PixInsightScriptWriter.MasterKeyword("IMAGETYP", "'Master Flat'", "kind")),
        )
        val run = PixInsightScriptWriter.MastersRun(
            listOf(flats), dir, dir.resolve("tmp"), dir.resolve("result.json"), FlatIntegrationSettings(),
        )
        val engine = RecordingEngine()
        val builder = MasterFrameBuilder(dir.resolve("PixInsight"), dir.resolve("siril-cli"), "1.0", engine)
        builder.buildMasters(CalibrationTool.SIRIL, run, dir, { }, { false })
        val job = engine.siril.single().jobs.single()
        // Subs are staged in order as sub_00001.fit onward, and the bias is staged as precal.fit.
        assertEquals(listOf("sub_00001.fit", "sub_00002.fit", "sub_00003.fit", "precal.fit"),
            job.stageIn.map { it.destination.fileName.toString() })
        val script = job.scriptText()
        // The script calibrates the subs with precal.fit, then stacks the calibrated pp_sub frames
        // into master with the rejection and normalisation shown.
        assertTrue(script.contains("calibrate sub -bias=precal.fit\n"), script)
        assertTrue(script.contains("stack pp_sub rej p 0.20 0.10 -norm=mul -out=master -32b\n"), script)
        assertEquals(dir.resolve("lib/MasterFlat_L.fit"), job.frames.single().finalOutput)

        val refused = builder.buildMasters(CalibrationTool.PIXINSIGHT, run, dir, { }, { false })
        // With the FITS bias, the PIXINSIGHT run refuses before starting and names the file.
        assertTrue(assertIs<RunOutcome.NotStarted>(refused).reason.contains("FITS master MasterBias.fit"))
        // Swapping in an XISF bias path lets the same run go through to a written script.
        val xisfRun = run.copy(groups = listOf(flats.copy(calibrateWith = dir.resolve("MasterBias.xisf"))))
        builder.buildMasters(CalibrationTool.PIXINSIGHT, xisfRun, dir, { }, { false })
        val pjsr = Files.readString(engine.pixInsight.single().script)
        // Paths are written into the script with forward slashes.
        assertTrue(pjsr.contains("precal: \"${dir.resolve("MasterBias.xisf").toString().replace('\\', '/')}\""), pjsr)
        // Default FlatIntegrationSettings give PercentileClip rejection in the script.
        assertTrue(pjsr.contains("rejection: \"PercentileClip\""), pjsr)
    }
}
