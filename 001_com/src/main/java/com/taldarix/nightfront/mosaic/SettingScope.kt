package com.taldarix.nightfront.mosaic

/**
 * Which group a setting row belongs to. Only [Rig] is per-rig; the other scopes describe
 * the imaging system itself.
 */
enum class SettingScope(val label: String) {
    /** Per-rig: settings written into the rig folder that serves the system. */
    Rig(label = "Rig"),
    /** System-wide: where each rig's lights arrive. */
    Import(label = "Import"),
    /** System-wide: master flat integration and image calibration for the camera and optics. */
    Calibration(label = "Calibration"),
    /** System-wide: the stacking recipe, overridable per project. */
    Stacking(label = "Stacking"),
}
