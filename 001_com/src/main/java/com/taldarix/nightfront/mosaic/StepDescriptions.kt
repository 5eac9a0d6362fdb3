package com.taldarix.nightfront.mosaic

import com.taldarix.nightfront.model.TwilightType
import com.taldarix.nightfront.scheduling.GaBudget
import com.taldarix.nightfront.scheduling.GaPreset
import com.taldarix.nightfront.ui.PanelKind
import com.taldarix.nightfront.ui.ScheduleStep

/**
 * Plain-language one-line descriptions, one per choice of the enums below. Each is an
 * exhaustive `when` with no `else`, so a choice added to one of the enums is a compile
 * error here until it is described.
 */
object StepDescriptions {
    /** One line per planning step. */
    fun describeStep(step: ScheduleStep): String =
        when (step) {
            // The order here follows the planning flow, seasonal before nightly, but the text does
            // not depend on that order.
            ScheduleStep.SeasonalSetup -> "What the seasonal planner weighs"
            ScheduleStep.SeasonalPlan -> "When each target is imaged, months ahead"
            ScheduleStep.NightlySetup -> "Tonight's planning criteria"
            ScheduleStep.NightlyPlan -> "Run the planners and pick tonight's plan"
        }

    /**
     * One line per analysis view. This is exhaustive, so a new PanelKind value will not
     * compile until it is described here.
     */
    fun describeMode(mode: PanelKind): String =
        when (mode) {
            PanelKind.Plan -> "The chart and the chosen plan"
            PanelKind.Editor -> "Build or adjust a plan by hand"
        }

    fun describeTwilight(twilight: TwilightType): String =
        when (twilight) {
            // These are the standard solar depression angles for civil, nautical and astronomical
            // twilight: 6°, 12° and 18°.
            TwilightType.CIVIL -> "Night is when the sun is 6° below the horizon"
            TwilightType.NAUTICAL -> "Night is when the sun is 12° below the horizon"
            TwilightType.ASTRONOMICAL -> "Night is when the sun is 18° below the horizon"
        }

    fun describeDepth(budget: GaBudget): String =
        when (budget) {
            // By these lines each level is four times the one before, so Thorough is 16 times
            // Fast.
            GaBudget.FAST -> "The quickest run"
            GaBudget.BALANCED -> "Four times the search of Fast"
            GaBudget.THOROUGH -> "Four times Balanced, and that much slower"
        }

    fun describeSearch(preset: GaPreset): String =
        when (preset) {
            // By these lines Balanced is 2.5 times Fast and Thorough is 4 times Balanced, so
            // Thorough is 10 times Fast.
            GaPreset.FAST -> "The quickest run"
            GaPreset.BALANCED -> "Two and a half times the search of Fast"
            GaPreset.THOROUGH -> "Four times Balanced, and that much slower"
        }
}
