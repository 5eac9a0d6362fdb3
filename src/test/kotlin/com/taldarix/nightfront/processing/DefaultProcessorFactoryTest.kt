/*
 * Checks two things. DefaultProcessorFactory.runStack refuses before starting when the executable
 * path is missing or is a folder. CriterionBreach.category maps a known criterion id to its
 * FrameStatistic.
 */
package com.taldarix.nightfront.processing

import java.nio.file.Files
import java.time.Duration
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertTrue

class DefaultProcessorFactoryTest {
    @Test
    fun `a PixInsight stack with a missing or folder executable is not started`() {
        val dir = Files.createTempDirectory("stack")
        fun request(exe: java.nio.file.Path) = PixInsightRunRequest(
            exe, dir.resolve("stack.js"), dir.resolve("stack.log"), dir.resolve("result.json"), Duration.ofSeconds(5),
        )
        val lines = mutableListOf<String>()
        // The executable path names nothing in the temp folder, so the refusal reason starts with
        // the no-file text.
        val missing = DefaultProcessorFactory.runStack(request(dir.resolve("PixInsight")), { lines += it }, { false })
        assertTrue(assertIs<RunOutcome.NotStarted>(missing).reason.startsWith("There is no file at"))
        val folder = DefaultProcessorFactory.runStack(request(dir), { lines += it }, { false })
        assertTrue(assertIs<RunOutcome.NotStarted>(folder).reason.contains("is a folder"))
        // Neither refusal reports any output line, so both checks happen before anything is
        // launched.
        assertEquals(emptyList(), lines)
    }

    @Test
    fun `a breach names its statistic by id and an unknown criterion is refused`() {
        assertEquals(FrameStatistic.PSF_SIGNAL_WEIGHT, CriterionBreach("psf-signal-weight", 0.1).category())
        // An id with no matching statistic makes category throw IllegalArgumentException.
        assertFailsWith<IllegalArgumentException> { CriterionBreach("snr").category() }
    }
}
