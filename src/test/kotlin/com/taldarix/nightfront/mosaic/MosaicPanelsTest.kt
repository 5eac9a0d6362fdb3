/*
 * Walks a mosaic through TargetEdits: panels are added, one is removed, the mosaic is renamed, and
 * one panel's filter plan is copied to the others. A new panel takes the number after the highest
 * in use, so after Panel 2 is removed the next one is Panel 4. planCopies previews a copy by
 * listing what each panel would drop, before copyPlanToAllPanels applies it.
 */
package com.taldarix.nightfront.mosaic

import com.taldarix.nightfront.app.FilterConfig
import com.taldarix.nightfront.app.TargetConfig
import com.taldarix.nightfront.model.FilterType
import kotlin.test.Test
import kotlin.test.assertEquals

class MosaicPanelsTest {
    @Test
    fun `panels are added under free numbers, removed, and given one panel's plan with matching accepted frames kept`() {
        val tab = createSession()
        val model = tab.model
        fun labels() = model.targets.map { it.panelLabel }
        TargetEdits.add(tab, TargetConfig(
            name = "M 31", mosaicId = "m", mosaicName = "M 31", panelLabel = "M 31 Panel 1", targetId = "1",
            filters = listOf(FilterConfig(FilterType("Ha"), exposureSeconds = 300, accepted = 4), FilterConfig(FilterType("OIII"), exposureSeconds = 300, accepted = 2)),
        ))
        TargetEdits.addPanel(model, "m")
        TargetEdits.addPanel(model, "m")
        // A new panel copies the filters but starts with no accepted frames.
        assertEquals(listOf(0, 0), model.targets[2].filters.map { it.accepted })
        TargetEdits.remove(tab, model.targets[1])
        TargetEdits.addPanel(model, "m")
        assertEquals(listOf("M 31 Panel 1", "M 31 Panel 3", "M 31 Panel 4"), labels())
        TargetEdits.renameMosaic(model, "m", "Andromeda")
        assertEquals(setOf("Andromeda"), model.targets.map { it.mosaicName }.toSet())

        model.edit { c -> c.copy(targets = c.targets.map { if (it.panelLabel == "M 31 Panel 3") it.copy(filters = listOf(FilterConfig(FilterType("Ha"), exposureSeconds = 300), FilterConfig(FilterType("SII"), exposureSeconds = 600))) else it }) }
        val source = model.targets[1]
        // Panel 3 has Ha and SII, so copying its plan to Panel 1 drops OIII.
        assertEquals(listOf("OIII"), TargetEdits.planCopies(model.targets, source).first().third.dropped.map { it.filterName })
        TargetEdits.copyPlanToAllPanels(model, source)
        // Panel 1 keeps its 4 accepted Ha frames of 300 s, 1200 s in all, while SII starts at 0;
        // Panel 4 had none to keep.
        assertEquals(listOf(listOf("Ha" to 1200, "SII" to 0), listOf("Ha" to 0, "SII" to 0)),
            listOf(model.targets[0], model.targets[2]).map { t -> t.filters.map { it.type.name to it.acceptedSeconds } })
    }
}
