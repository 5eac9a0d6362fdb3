/*
 * Checks that NightFrontDiagnostics picks the NightFront failure out of a NINA log. formatReport
 * must keep the plugin version while scrubbing private details, and DiagnosticsWriter must save
 * the text under a name built from the report time. A second test runs LogRedactor alone on plain
 * and sensitive text.
 */
package com.taldarix.nightfront.ninalog

import java.nio.file.Files
import java.time.LocalDateTime
import kotlin.io.path.createTempDirectory
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class NightFrontDiagnosticsTest {
    /**
     * The log holds a plugin load line and a NightFront replan error with an exception line and a
     * stack frame. It also has an error-behaviour line and one camera warning.
     */
    private val log = listOf(
        "2026-07-21T22:00:00.0000|INFO|PluginLoader.cs|LoadPlugins|10|Successfully loaded plugin NightFront version 1.2.3",
        "2026-07-21T23:10:00.0000|ERROR|SequenceItem.cs|Run|20|Category: NightFront, Item: NightFrontReplanInstruction - failed at C:\\Users\\alice\\plans on host=ROGUE-PC",
        "System.IO.IOException: disk full, mail alice@example.org, lat=52.3702",
        "   at NightFrontReplanInstruction.Execute()",
        "2026-07-21T23:10:00.5000|ERROR|SequenceItem.cs|RunErrorBehavior|30|Run error behaviour applied",
        "2026-07-21T23:20:00.0000|WARNING|CameraVM.cs|Capture|40|Camera is cold",
    ).joinToString("\n")

    @Test
    fun `the diagnostics report names the NightFront failure, scrubs private details and is written to a text file`() {
        val folder = createTempDirectory("diag")
        val file = folder.resolve("20260721-220000-3.2.0.1234.1234-202607.log").also { it.writeText(log) }
        // The same log read twice counts its lines once.
        val sources = listOf(FileStreamSource.fromPath(file), FileStreamSource.fromPath(file))
        // The machine name is passed both here and to formatReport.
        val report = NightFrontDiagnostics.analyze(sources, ScrubHints(machineNames = setOf("ROGUE-PC")), NinaLogParseResult(emptyList()))

        val finding = report.findings.single()
        assertEquals(FindingKind.ERROR, finding.kind)
        // The error counts once even though the same file is given twice.
        assertEquals(1, finding.count)
        assertTrue(finding.summary.startsWith("Replan failed"))
        // Only the camera warning counts as another warning.
        assertEquals(1, report.otherWarnings)

        val now = LocalDateTime.of(2026, 7, 22, 9, 0)
        val text = NightFrontDiagnostics.formatReport(report, now, ScrubHints(machineNames = setOf("ROGUE-PC")))
        assertTrue("1.2.3" in text)
        // The user name, machine name, mail domain and coordinate must all be gone from the text.
        for (secret in listOf("alice", "ROGUE-PC", "example.org", "52.3702")) assertFalse(secret in text, secret)

        // The file name takes its date from now, not from the log.
        val written = DiagnosticsWriter.writeFile(folder.resolve(DiagnosticsWriter.diagnosticsFileName(now)), text)
        assertEquals("NightFront-diagnostics-2026-07-22.txt", written.fileName.toString())
        assertEquals(text, Files.readString(written))
    }

    @Test
    fun `the redactor scrubs serials, keys, bearer tokens and user paths and leaves plain text`() {
        val hints = ScrubHints()
        // Text with nothing to scrub passes through unchanged.
        assertEquals("nothing to hide here", LogRedactor.sanitize("nothing to hide here", hints))
        // Default hints with no machine names still scrub these patterns.
        val scrubbed = LogRedactor.sanitize(
            "serial number: ABC12345 apikey=s3cr3t Authorization: Bearer abc.def /home/bob/x", hints,
        )
        for (secret in listOf("ABC12345", "s3cr3t", "abc.def", "bob")) assertFalse(secret in scrubbed, scrubbed)
    }
}
