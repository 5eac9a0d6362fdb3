/*
 * ReportText maps times to pixels over a plot starting at 10 px and 100 px wide. classifyPhase
 * picks the transit edge a press is near, within an 8 px tolerance, and clampEdge keeps a moved
 * edge inside the time range.
 */
package com.taldarix.nightfront.ui

import com.taldarix.nightfront.processing.TransitCurves
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class TransitChartDragTest {
    @Test
    fun `dragging near an edge of the marked transit moves that edge, kept inside the time range`() {
        val range = 0.0..1.0
        val mark = TransitCurves.TransitWindow(0.3, 0.7)
        // A 100 px plot from 10 px: ingress at 40 px, egress at 80 px.
        val ingressX = ReportText.mapToPixel(mark.ingressBjd, range, 10f, 100f)
        val egressX = ReportText.mapToPixel(mark.egressBjd, range, 10f, 100f)
        // 84 px is 4 px from egress at 80, within 8.
        assertEquals(ReportText.Phase.EGRESS, ReportText.classifyPhase(84f, ingressX, egressX, 8f))
        // 60 px is 20 px from both edges, so no edge is picked.
        assertNull(ReportText.classifyPhase(60f, ingressX, egressX, 8f))
        // 130 px maps back to (130 - 10) / 100 = 1.2, which is clamped to the range's end of 1.0.
        val moved = ReportText.clampEdge(mark, ReportText.Phase.EGRESS, ReportText.fromPixel(130f, range, 10f, 100f), range)
        assertEquals(TransitCurves.TransitWindow(0.3, 1.0), moved)
    }
}
