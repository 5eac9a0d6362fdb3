package com.taldarix.nightfront.ui

/**
 * The words the setup screen and its steps say about the settings.
 */
object SetupMessages {

    /** Whether a step's settings belong to this imaging system or to the rig folder. */
    fun isPerSystemStep(step: SetupStep): Boolean = step != SetupStep.Rig

    /** The scope line shown under each step's title. */
    fun describeStep(step: SetupStep, systemName: String): String {
        // Only an empty name gets the generic wording; a whitespace-only name is quoted as given.
        val system = if (systemName.isEmpty()) "this imaging system" else "\"$systemName\""
        // The when is exhaustive over SetupStep, so a new step will not compile until it gets a
        // line here.
        return when (step) {
            SetupStep.Rig ->
                "The rig folder serving $system; its settings travel with the data " +
                    "(nightfront-processing.json)."
            SetupStep.Import ->
                "$system only: each rig's lights arrive in their own folder."
            SetupStep.Calibration ->
                "$system only: these describe its camera and optics, not this computer."
            SetupStep.Stacking ->
                "$system only: the recipe for its camera and optics; any option can be " +
                    "overridden per project."
        }
    }

    /** The name the screen uses for the system it is editing; blank names get a clear placeholder. */
    fun describeSystem(systemName: String): String =
        if (systemName.isBlank()) "this untitled imaging system" else "\"${systemName.trim()}\""

    /** The rig line, with the empty states worded so they point at the next step out. */
    fun rigSummary(rigCount: Int, systemName: String, processingAvailable: Boolean): String =
        buildString {
            append("$rigCount rig folder(s) serve ${describeSystem(systemName)}")
            // The hint is added only when there are no rigs and processing is available; otherwise
            // the line is just the count.
            if (rigCount == 0 && processingAvailable) {
                // A blank name must be set first, e.g. "0 rig folder(s) serve this untitled
                // imaging system — name it on the Imaging System page, then link one…".
                if (systemName.isBlank()) {
                    append(
                        " \u2014 name it on the Imaging System page, " +
                            "then link one in Processing \u203A Settings \u203A Rig",
                    )
                } else {
                    append(" \u2014 link one in Processing \u203A Settings \u203A Rig")
                }
            }
        }

    /** The confirmation sentence for copying Calibration and Stacking settings from another system. */
    fun describeCopy(targetSystemName: String, sourceSystemName: String): String =
        "Replaces ${describeSystem(targetSystemName)}'s Calibration and Stacking settings " +
            "with $sourceSystemName's (copied, not linked).\n" +
            "The Import settings are not copied."
}
