/*
 * Checks FilterOffsetsReporter against a JSON file placed at the path filterOffsetsPath derives
 * from a config. A missing file or unreadable JSON gives null. A readable file becomes a report on
 * one profile, and describeFilters turns that report into text lines that start with each filter's
 * name.
 */
package com.taldarix.nightfront.ninalog

import java.time.Instant
import java.time.ZoneOffset
import kotlin.io.path.createTempDirectory
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class FilterOffsetsReporterTest {
    @Test
    fun `the filter-offsets file beside a config gives the latest profile's committed offsets`() {
        val folder = createTempDirectory("fo")
        val config = folder.resolve("rig.json").also { it.writeText("{}") }
        // Before the offsets file exists, the reader returns null.
        assertNull(FilterOffsetsReporter.readFilterOffsets(config))
        // Everything in profile new is later than the one commit in old. The report is built from
        // new, and old is counted in otherProfiles.
        FilterOffsetsReporter.filterOffsetsPath(config).writeText(
            """
            {"Profiles": {
              "old": {"Commits": [{"TimestampUtc": "2026-01-01T00:00:00Z", "State": "applied", "ReferenceFilter": "L",
                        "Entries": [{"Filter": "R", "NewFocusOffset": 5}]}]},
              "new": {
                "Runs": [{"Filter": "Ha", "TimestampUtc": "2026-07-20T22:00:00Z"}],
                "Commits": [
                  {"TimestampUtc": "2026-07-20T23:00:00Z", "State": "applied", "ReferenceFilter": "L",
                   "Entries": [{"Filter": "Ha", "NewFocusOffset": 120}, {"Filter": "OIII", "NewFocusOffset": 80}]},
                  {"TimestampUtc": "2026-07-21T23:00:00Z", "State": "changed-externally", "ReferenceFilter": "L",
                   "Entries": [{"Filter": "OIII", "NewFocusOffset": 90}]}],
                "Status": [{"Filter": "Ha", "ReferenceFilter": "L", "Status": "ready", "BracketsUsed": 4,
                            "EvaluatedUtc": "2026-07-21T00:00:00Z", "NewestBracketUtc": "2026-07-20T22:00:00Z", "Unknown": 1}]
              }
            }}
            """.trimIndent(),
        )
        val report = FilterOffsetsReporter.readFilterOffsets(config)!!
        assertEquals("L", report.referenceFilter)
        assertEquals(1, report.otherProfiles)
        val ha = report.filters.single { it.filter == "Ha" }
        assertEquals("ready", ha.status)
        assertEquals(4, ha.bracketsUsed)
        // This is the NewestBracketUtc value of Ha's status entry.
        assertEquals(Instant.parse("2026-07-20T22:00:00Z"), ha.unitNewestBracket)
        // now is one day past the last commit, and lines are formatted in UTC.
        val lines = FilterOffsetsReporter.describeFilters(report, Instant.parse("2026-07-22T00:00:00Z"), ZoneOffset.UTC)
        assertTrue(lines.any { it.startsWith("Ha: ") && "ready" in it }, lines.toString())
        // OIII has no status entry, so its line must come from the commits alone.
        assertTrue(lines.any { it.startsWith("OIII: ") }, lines.toString())
    }

    @Test
    fun `an unreadable file gives no report`() {
        val folder = createTempDirectory("fo")
        val config = folder.resolve("rig.json")
        // Only the offsets file is written, not the config; its path is still derived from the
        // config's path.
        FilterOffsetsReporter.filterOffsetsPath(config).writeText("{ not json")
        assertNull(FilterOffsetsReporter.readFilterOffsets(config))
    }
}
