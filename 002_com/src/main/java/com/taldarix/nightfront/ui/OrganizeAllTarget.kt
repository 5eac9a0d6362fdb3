package com.taldarix.nightfront.ui

import com.taldarix.nightfront.processing.CalibrationPlanner2

/**
 * An `Organize All` target: the project name plus its calibration plan.
 */
data class OrganizeAllTarget(
    val projectName: String,
    val plan: CalibrationPlanner2.Plan,
)
