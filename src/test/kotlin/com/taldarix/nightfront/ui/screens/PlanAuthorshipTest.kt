/*
 * Tests authorshipFor, which decides who authored a shown schedule. A schedule on the Pareto front
 * counts as the optimizer's. A schedule matching an unedited saved variant counts as that
 * variant's strategy's. Anything else counts as manual.
 */
package com.taldarix.nightfront.ui.screens

import com.taldarix.nightfront.app.PlanAuthor
import com.taldarix.nightfront.model.ParetoEntry
import com.taldarix.nightfront.model.Schedule
import com.taldarix.nightfront.model.plan.ManualPlan
import com.taldarix.nightfront.model.plan.PlanOrigin
import com.taldarix.nightfront.model.plan.PlanVariant
import kotlin.test.Test
import kotlin.test.assertEquals

class PlanAuthorshipTest {
    private val picked = Schedule(emptyList(), fitnessScore = 1.0)
    private val other = Schedule(emptyList(), fitnessScore = 2.0)
    /**
     * Only picked is on the front; other differs from it by its fitness score.
     */
    private val front = listOf(ParetoEntry(0.5, 0.5, picked, 0.0))
    private fun variant(edited: Boolean) =
        PlanVariant("v1", "Tonight", ManualPlan(), PlanOrigin.Generated("dispatch", "t", "f"), "t", editedSinceGenerated = edited)

    @Test
    fun `a front entry is the optimizer's, a saved variant's schedule is its strategy's until edited, anything else manual`() {
        assertEquals(PlanAuthor.GA, authorshipFor(picked, front, emptyList(), emptyMap(), "now").authoredBy)
        assertEquals(PlanAuthor.MANUAL, authorshipFor(other, front, emptyList(), emptyMap(), "now").authoredBy)
        // The map links variant id v1 to its schedule. The plan name comes from the variant's
        // title, and the strategy comes from its Generated origin.
        val generated = authorshipFor(other, front, listOf(variant(false)), mapOf("v1" to other), "now")
        assertEquals(Triple(PlanAuthor.GENERATED, "Tonight", "dispatch"), Triple(generated.authoredBy, generated.planName, generated.strategyId))
        // Once editedSinceGenerated is set, the same match counts as manual.
        assertEquals(PlanAuthor.MANUAL, authorshipFor(other, front, listOf(variant(true)), mapOf("v1" to other), "now").authoredBy)
    }
}
