/*
 * Checks the wording MoonTextFormatter gives a filter's moon fit, and the order in which it
 * reports why a fit does not qualify.
 */
package com.taldarix.nightfront.ui

import com.taldarix.nightfront.ninalog.MoonCorroboration
import com.taldarix.nightfront.ninalog.MoonFilterView
import com.taldarix.nightfront.ninalog.MoonFit
import kotlin.test.Test
import kotlin.test.assertEquals

class MoonTextFormatterTest {
    private fun view(fit: MoonFit) =
        MoonFilterView("L", fit, emptyList(), 0, MoonCorroboration(null, null, null, null, null, null), null, null, fit)

    private fun fit(scale: Double?, subs: Int, se: Double?, noExcess: Boolean = false) =
        MoonFit("L", scale, subs, subs, 5, noExcess, se)

    @Test
    fun `a filter's moon fit qualifies only with a scale, a moon excess, ten subs and a quarter's precision`() {
        // A missing scale is told before the missing excess.
        assertEquals("doesn't qualify: no fit yet", MoonTextFormatter.describeQualification(view(fit(null, 20, null, noExcess = true))))
        assertEquals("doesn't qualify: no measurable moonlight cost", MoonTextFormatter.describeQualification(view(fit(2.0, 20, 0.1, noExcess = true))))
        // Seven moon-up subs fall three short of the ten needed.
        assertEquals("L · 7 moon-up subs · scale 2.00× ±5% · doesn't qualify: needs 3 more moon-up subs",
            MoonTextFormatter.describeFilterFit(view(fit(2.0, 7, 0.1))))
        // Exactly a quarter still qualifies; more does not.
        assertEquals("qualifies", MoonTextFormatter.describeQualification(view(fit(2.0, 10, 0.5))))
        // 0.6 on a scale of 2.0 is 30%, which is past the 25% limit.
        assertEquals("doesn't qualify: scale known to ±30%; needs ±25%", MoonTextFormatter.describeQualification(view(fit(2.0, 10, 0.6))))
    }
}
