/*
 * The setup screen's steps, each with the label it shows.
 */
package com.taldarix.nightfront.ui

enum class SetupStep(val label: String) {
    Rig("Rig"),
    Import("Import"),
    Calibration("Calibration"),
    Stacking("Stacking"),
}
