package com.taldarix.nightfront.ui.components

/** Whether the imaging run covers a single target or a mosaic. */
private enum class TargetMode(val label: String) {
    /**
     * Labels are fixed English strings.
     */
    SINGLE("Single target"),
    MOSAIC("Mosaic"),
}
