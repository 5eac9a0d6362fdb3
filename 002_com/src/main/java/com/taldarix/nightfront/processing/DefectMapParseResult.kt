package com.taldarix.nightfront.processing

/**
 * The rows and the errors found while parsing one defect-map file.
 */
data class DefectMapParseResult(
    val rows: List<DefectMapRow>,
    val errors: List<DefectMapError>,
) {
    /** True when there are no errors and at least one row. */
    val isClean: Boolean
        get() = errors.isEmpty() && rows.isNotEmpty()
}
