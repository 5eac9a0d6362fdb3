/*
 * Checks that analyzing projects reads the sub rows synced to the local store for each rig folder
 * found under the destination. It merges measurement rows into their headers and counts what it
 * skips. user.home is moved to a temporary folder so LocalStore.openDefault opens a fresh store
 * there, and it is restored in finally.
 */
package com.taldarix.nightfront.ui

import com.taldarix.nightfront.store.LocalStore
import com.taldarix.nightfront.store.RowSync
import com.taldarix.nightfront.store.SubHeaderRow
import com.taldarix.nightfront.store.SubMeasuredRow
import com.taldarix.nightfront.store.SubRow
import kotlinx.coroutines.runBlocking
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals

class AnalyzeProjectsTest {
    /**
     * Builds a header row for target t1 with every optional column null; only its time and its
     * JSON line vary.
     */
    private fun header(ms: Long, line: String) = SubHeaderRow(ms, null, "t1", null, null, null, null, null, null, null,
        null, null, null, null, null, null, null, null, null, null, false, line)

    @Test
    fun `the rig folders under the destination are read into the Altitude page's subs`() = runBlocking {
        val home = System.getProperty("user.home")
        System.setProperty("user.home", Files.createTempDirectory("home").toString())
        try {
            // The rows are a full header with filter Ha, a measurement for the same time, a header
            // with no filter, and a line that is not JSON.
            val rows: List<SubRow> = listOf(
                header(1700000000000, """{"dateObsMillis":1700000000000,"targetId":"t1","filter":"Ha","exposureSec":300,""" +
                    """"raDeg":83.8,"decDeg":-5.4,"siteLatDeg":50.0,"siteLongDeg":8.0}"""),
                SubMeasuredRow(1700000000000, null, "t1", null, null, null, null, null, null, 0.002, null, null, null, null,
                    null, 2.5, null, """{"dateObsMillis":1700000000000,"noise":0.002,"fwhm":2.5}"""),
                header(1700000400000, """{"dateObsMillis":1700000400000,"targetId":"t1","raDeg":83.8,"decDeg":-5.4}"""),
                header(1700000800000, "not a record"),
            )
            // The rows are synced under the scope Rig A.
            LocalStore.openDefault()!!.write { RowSync.ScopedSync("Rig A").syncRows(it, "Rig A", rows, 0L) }
            val root = Files.createTempDirectory("projects")
            // The rig is found through a folder with the same name as the sync scope.
            Files.createDirectories(root.resolve("Rig A"))
            val state = AnalysisState(this)
            state.processing.targetFolder = root.toString()

            // analyzeProjects returns a Job, and joining it lets the phase reach DoneState before
            // it is read.
            state.controller.analyzeProjects()!!.join()

            val done = state.controller.phase as SessionState2.DoneState
            assertEquals(listOf("Rig A"), done.rigs)
            assertEquals(listOf("Ha"), done.read.subs.map { it.filter })
            assertEquals(0.002, done.read.subs[0].noise)
            // Two parsed headers are counted, one of them without a filter, and the unreadable
            // line is ignored. Only the Ha header becomes a sub, and it carries the measured
            // noise.
            assertEquals(2, done.read.counts.total)
            assertEquals(1, done.read.counts.noFilter)
            assertEquals(1, done.read.counts.ignoredLines)
        } finally {
            System.setProperty("user.home", home)
        }
    }
}
