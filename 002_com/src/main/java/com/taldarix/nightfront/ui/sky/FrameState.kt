package com.taldarix.nightfront.ui.sky

import com.taldarix.nightfront.skymap.SurveyLoader

/** The frame window's lookup state: idle, busy, a found survey result, or a failed
 *  lookup with its reason. */
sealed interface FrameState {
    data object Idle : FrameState
    data object Busy : FrameState
    /**
     * Only a found lookup becomes Ready; every failure becomes Failed with a text reason.
     */
    class Ready(val state: SurveyLoader.LookupOutcome.Found) : FrameState
    /** A failed lookup with its reason. */
    class Failed(val reason: String) : FrameState
}
