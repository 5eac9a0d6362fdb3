package com.taldarix.nightfront.processing

/** One bad line of a defect-map file: its [lineNumber] and what was wrong with it. */
data class DefectMapError(
    val lineNumber: Int,
    val message: String,
)
