package com.taldarix.nightfront.ui

import kotlinx.coroutines.runBlocking
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals

class AnalyzeProjectsTest {
    @Test
    fun `the rig folders under the destination are read into the Altitude page's subs`() = runBlocking {
        val root = Files.createTempDirectory("projects")
        val rig = Files.createDirectories(root.resolve("Rig A"))
        Files.writeString(rig.resolve("nightfront-subs.jsonl"), listOf(
            """{"type":"header","dateObsMillis":1700000000000,"targetId":"t1","filter":"Ha","exposureSec":300,""" +
                """"raDeg":83.8,"decDeg":-5.4,"siteLatDeg":50.0,"siteLongDeg":8.0}""",
            """{"type":"measured","dateObsMillis":1700000000000,"noise":0.002,"fwhm":2.5}""",
            """{"type":"header","dateObsMillis":1700000400000,"targetId":"t1","raDeg":83.8,"decDeg":-5.4}""",
            "not a record",
        ).joinToString("\n"))
        val state = AnalysisState(this)
        state.processing.targetFolder = root.toString()

        state.controller.analyzeProjects()!!.join()

        val done = state.controller.phase as SessionState2.DoneState
        assertEquals(listOf("Rig A"), done.rigs)
        assertEquals(listOf("Ha"), done.read.subs.map { it.filter })
        assertEquals(0.002, done.read.subs[0].noise)
        assertEquals(2, done.read.counts.total)
        assertEquals(1, done.read.counts.noFilter)
        assertEquals(1, done.read.counts.ignoredLines)
    }
}
