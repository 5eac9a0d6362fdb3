package com.taldarix.nightfront.ui

import com.taldarix.nightfront.ui.components.DiagnosticColumn

/** The per-metric header help, and the notes shown when a target is added. */
object HelpText {
    /**
     * There is no else branch, so a new DiagnosticColumn fails to compile until it gets help text
     * here.
     */
    fun metricHelp(column: DiagnosticColumn): String = when (column) {
        DiagnosticColumn.Score -> "Availability × framing × reach; weak in one is weak overall"
        DiagnosticColumn.Hours -> "Expected clear dark hours above your horizon, after climate"
        DiagnosticColumn.Framing -> "How well it fills the frame, 0–1; best near half the frame"
        DiagnosticColumn.Detectability -> "How reachable on this rig, 0–1; a trailing ~ is a nominal value"
        DiagnosticColumn.Size -> "Major axis in arcminutes; \"—\" means none stated"
        DiagnosticColumn.Magnitude -> "Integrated magnitude, V preferred; \"—\" means none"
        DiagnosticColumn.Companions -> "Other catalogued objects in the same frame"
    }

    /** Where the metric assumed an unspecified aperture: the numbers are only guaranteed
     *  in order, so say which reach scale they were evaluated at. */
    fun reachNote(nominalF: String): String =
        "Reach assumes f/$nominalF (no aperture set); the order is unaffected."

    /** Status confirmation naming the add destination. */
    fun addedTargetNote(name: String): String =
        "Added \"$name\" to Planned targets. It has no exposure plan yet."

    /**
     * Unlike addedTargetNote, this does not say the plan is missing; it tells the user to fill
     * panel 1 first.
     */
    fun addedMosaicNote(name: String, layout: String): String =
        "Added \"$name\" as a $layout mosaic in Planned: set panel 1's plan, then copy it to all."
}
