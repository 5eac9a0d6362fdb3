/*
 * Tests RemoteIngest. measureClockSkew compares the peer's reported time with the span between
 * sending and acceptance, and describeClockSkew words the result. ingestRun holds a run back until
 * the peer reports it finished and every named output exists locally, and writes nothing before
 * that.
 */
package com.taldarix.nightfront.remote

import com.taldarix.nightfront.processing.FrameResult
import com.taldarix.nightfront.processing.RunOutcome
import com.taldarix.nightfront.processing.RunResult
import java.nio.file.Files
import java.time.Duration
import java.time.Instant
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue

class RemoteIngestTest {
    private val sent = Instant.parse("2026-01-01T10:00:00Z")

    /**
     * Sent at 10:00:00 and accepted at 10:00:30; only the peer's time and the job state vary.
     */
    private fun receipt(peerTime: String?, state: String = "completed") =
        RemoteJobReceipt("job/1", "obs", sent, sent.plusSeconds(30), peerTime, null, state, null, null)

    @Test
    fun `the peer's clock counts as agreeing anywhere between sending and acceptance`() {
        // 09:58 is 2 min before sending, so -2 min; 10:00:10 lies inside the span, so zero;
        // 10:02:00 is 90 s after acceptance, so +90 s.
        assertEquals(Duration.ofMinutes(-2), RemoteIngest.measureClockSkew(receipt("2026-01-01T09:58:00Z")))
        assertEquals(Duration.ZERO, RemoteIngest.measureClockSkew(receipt("2026-01-01T10:00:10Z")))
        assertEquals(Duration.ofSeconds(90), RemoteIngest.measureClockSkew(receipt("2026-01-01T10:02:00Z")))
        assertNull(RemoteIngest.measureClockSkew(receipt("not a time")))
        // 3725 s is 1 h 2 min 5 s, worded as about 1 h 2 min ahead; a negative skew reads as
        // behind.
        assertTrue("about 1 h 2 min ahead of" in RemoteIngest.describeClockSkew("obs", Duration.ofSeconds(3725)))
        assertTrue("about 45 s behind" in RemoteIngest.describeClockSkew("obs", Duration.ofSeconds(-45)))
    }

    @Test
    fun `a run is recorded only once it has finished and every output it names is visible here`() {
        val root = Files.createTempDirectory("remote-ingest")
        val missing = root.resolve("Calibrated/L2_c.xisf")
        // L1 has an empty output path, and L2 names a file that is never created.
        val frames = listOf(
            FrameResult(root.resolve("L1.xisf").toString(), "", true, null),
            FrameResult(root.resolve("L2.xisf").toString(), missing.toString(), true, null),
        )
        val outcome = RunOutcome.Completed(RunResult(1, null, null, frames), 0)
        val plan = CalibrationIngestPlan("Rig", "Target", emptyMap(), emptyMap(), null, null, emptyMap(), emptyMap())
        val policy = WaitPolicy(Duration.ZERO, Duration.ofSeconds(1))

        val running = RemoteIngest.ingestRun(receipt(null, "running"), outcome, plan, root, emptyList(), policy)
        assertEquals(IngestOutcome.NotFinished("running"), running)
        // The frame with no output path is demoted, so only the named, missing output holds the run back.
        val notVisible = assertIs<IngestOutcome.OutputsNotVisible>(RemoteIngest.ingestRun(receipt(null), outcome, plan, root, emptyList(), policy))
        assertEquals(listOf(missing), notVisible.missing)
        // A held-back run creates neither a rig folder nor a remote ingest folder under root.
        assertFalse(Files.exists(root.resolve("Rig")) || Files.exists(root.resolve("remote ingest")))
    }
}
