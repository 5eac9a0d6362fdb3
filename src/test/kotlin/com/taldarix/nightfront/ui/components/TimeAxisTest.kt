package com.taldarix.nightfront.ui.components

import com.taldarix.nightfront.astro.NightSpan
import java.time.ZoneOffset
import kotlin.test.Test
import kotlin.test.assertEquals

class TimeAxisTest {
    @Test
    fun `a night gets whole-hour ticks inside it, labelled every step that fits`() {
        // 18:30 to 06:10 UTC.
        val night = NightSpan(sunset = 66_600, dusk = null, dawn = null, sunrise = 108_600)
        // 600 px over about 11.7 h is about 51 px an hour: a 3-hour step fits a 100 px label.
        val step = TimeAxis.hourStepFor(night.sunrise - night.sunset, 600f, 80f, 20f)
        assertEquals(3, step)
        val ticks = TimeAxis.hourTicks(night, ZoneOffset.UTC, step)
        assertEquals((19..23).toList() + (0..6).toList(), ticks.map { it.hour })
        assertEquals(listOf(21, 0, 3, 6), ticks.filter { it.labeled }.map { it.hour })
        // On the chart's scale the ticks fall inside the plot, in time order.
        val scale = TimeScale(night, 10f, 600f, 100f)
        val xs = ticks.map { scale.xForTime(it.t) }
        assertEquals(xs.sorted(), xs)
        assertEquals(night.sunset, scale.timeForX(-50f))
    }
}
