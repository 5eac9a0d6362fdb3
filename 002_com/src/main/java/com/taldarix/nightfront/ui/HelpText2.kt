/*
 * Maps each value of five planning enums to a fixed help string, one function per enum, with no
 * shared state and no required call order. Every when lists all cases without an else branch, so
 * adding a case to one of these enums stops the matching function from compiling until it has
 * wording.
 */
package com.taldarix.nightfront.ui

import com.taldarix.nightfront.model.TwilightType
import com.taldarix.nightfront.scheduler.SearchEffort
import com.taldarix.nightfront.scheduler.SearchPreset

/**
 * Help wording for the planning pages.
 */
object HelpText2 {

    /** What each schedule step is for. */
    fun describeStage(stage: ScheduleStep): String = when (stage) {
        // Each schedule step's text is a literal string with no fallback branch.
        ScheduleStep.SeasonalSetup -> "What the seasonal planner weighs"
        ScheduleStep.SeasonalPlan -> "When each target is imaged, months ahead"
        ScheduleStep.NightlySetup -> "Tonight's planning criteria"
        ScheduleStep.NightlyPlan -> "Run the planners and pick tonight's plan"
    }

    /** What each workspace view shows. */
    fun describeView(panel: PanelKind): String = when (panel) {
        PanelKind.Plan -> "The chart and the chosen plan"
        PanelKind.Editor -> "Build or adjust a plan by hand"
    }

    /** The twilight cutoffs, with the degrees spelled out. */
    fun describeTwilight(type: TwilightType): String = when (type) {
        // The degree figures exist only in these strings and are not read from TwilightType.
        TwilightType.CIVIL ->
            "Night is when the sun is 6° below the horizon"
        TwilightType.NAUTICAL ->
            "Night is when the sun is 12° below the horizon"
        TwilightType.ASTRONOMICAL ->
            "Night is when the sun is 18° below the horizon"
    }

    /** Search preset tips. */
    fun describeSearchDepth(preset: SearchPreset): String = when (preset) {
        // The preset tips and the effort tips are separate tables, so editing the wording for one
        // enum leaves the other unchanged.
        SearchPreset.FAST -> "The quickest run"
        SearchPreset.BALANCED -> "Twice the search of Fast"
        SearchPreset.THOROUGH -> "Four times Balanced, and that much slower"
    }

    /** Search effort tips. */
    fun describeSearchEffort(effort: SearchEffort): String = when (effort) {
        SearchEffort.FAST -> "The quickest run"
        SearchEffort.BALANCED -> "Two and a half times the search of Fast"
        SearchEffort.THOROUGH -> "Four times Balanced, and that much slower"
    }
}
