/*
 * Checks how MasterTreeBuilder.buildModel arranges library flats into a tree. One section holds
 * the masters that fit the light group and another holds the rest; each has branches by night,
 * then by a settings label. The model also names the nodes that start open. The flat helper makes
 * Ha library flats that differ only in name, night, gain and readout mode.
 */
package com.taldarix.nightfront.ui

import com.taldarix.nightfront.processing.FileLocation
import com.taldarix.nightfront.processing.FrameHeader
import com.taldarix.nightfront.processing.FrameKind
import com.taldarix.nightfront.processing.ImageFormat
import com.taldarix.nightfront.processing.LightGroupKey
import com.taldarix.nightfront.processing.ResolvedMaster
import java.nio.file.Path
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import kotlin.test.Test
import kotlin.test.assertEquals

class MasterTreeBuilderTest {
    private fun flat(name: String, date: String?, gain: Int, readout: String?) = ResolvedMaster(
        FrameHeader(Path.of("lib", name), ImageFormat.XISF, FrameKind.FLAT, true, "Ha", 2.0, gain, 50, null, readout, null, null,
            null, null, date?.let { Instant.parse("${it}T20:00:00Z") }, 1, 1, null, "Cam", null),
        FileLocation.LIBRARY, gain, 50, readout, null, 2.0, "1x1", "Ha", null, emptyMap())

    @Test
    fun `flats group by night, then gain and readout mode, the ones that fit the lights first`() {
        // a and b share one night and gain 100 with the lights and differ in readout mode. c and d
        // use gain 200, and d has no date.
        val masters = listOf(flat("a.xisf", "2026-03-01", 100, "Low"), flat("b.xisf", "2026-03-01", 100, "High"),
            flat("c.xisf", "2026-03-05", 200, "Low"), flat("d.xisf", null, 200, "Low"))
        val lights = LightGroupKey("Ha", 100, 50, "Low", -10, 300.0, "1x1", null)
        // A master's night is the UTC date of its dateObs. A master without one goes under "date
        // unknown".
        val view = MasterTreeBuilder.View(true, true, false, { m -> m.header.dateObs?.atZone(ZoneOffset.UTC)?.toLocalDate() },
            LocalDate.parse("2026-03-10"), ZoneOffset.UTC) { null }
        val model = MasterTreeBuilder.buildModel(masters, { MasterTreeBuilder.matchesTarget(FrameKind.FLAT, it, lights) }, emptySet(), view)
        assertEquals(listOf("Fits this group", "Other masters"), model.sections.map { it.label })
        val (fit, other) = model.sections.map { section -> section.children.map { it as MasterTreeBuilder.Branch } }
        assertEquals(listOf("2026-03-01"), fit.map { it.label })
        // Labels join filter, gain, offset, readout mode and binning, and High sorts before Low
        // here.
        assertEquals(listOf("Ha  G100  O50  RM High  1x1", "Ha  G100  O50  RM Low  1x1"), fit.single().children.map { (it as MasterTreeBuilder.Branch).label })
        assertEquals(listOf("2026-03-05", "date unknown"), other.map { it.label })
        // Open keys join section, frame kind, night and label with |. Only the fit section and its
        // branches start open.
        assertEquals(setOf("fit", "fit|FLAT|2026-03-01", "fit|FLAT|2026-03-01|Ha  G100  O50  RM Low  1x1",
            "fit|FLAT|2026-03-01|Ha  G100  O50  RM High  1x1"), model.initiallyOpen)
    }
}
