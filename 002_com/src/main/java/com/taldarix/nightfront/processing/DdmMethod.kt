package com.taldarix.nightfront.processing

/**
 * A DDM method: its id, display label and PJSR constant name.
 */
enum class DdmMethod(val id: String, val label: String, val pjsrName: String) {
    THIN_PLATE_SPLINE(
        "thin-plate-spline",
        "Thin plate spline",
        "DDMThinPlateSpline"
    ),
    VARIABLE_ORDER(
        "variable-order",
        "Variable-order surface",
        "DDMVariableOrder"
    ),
    MULTIQUADRIC(
        "multiquadric",
        "Multiquadric",
        "DDMMultiquadric"
    );

    /**
     * fromId matches on the id strings, so renaming one sends stored values to THIN_PLATE_SPLINE.
     */
    companion object {
        /** Unknown or null ids fall back to the default ([THIN_PLATE_SPLINE]). */
        fun fromId(id: String?): DdmMethod = entries.firstOrNull { it.id == id } ?: THIN_PLATE_SPLINE
    }
}
