/*
 * Names the kinds of file a bundle holds and maps a file name to one of them by suffix, exact name
 * or prefix.
 */
package com.taldarix.nightfront.baseline

/** Kinds of artifact written into a bundle. */
enum class ArtifactKind {
    CONFIG,
    PLAN_RESULT,
    AUTHORSHIP,
    SCHEDULE_REPORT,
    PLAN_VARIANTS,
    SEASONAL_SIDECAR,
    NINA_PLAN,
    SELECTION,
    FEASIBILITY,
    OTHER_JSON,
    TEXT;

    companion object {
        /** Classifies a file by its [name]; the session config is recognised only when [sessionConfigFileName] is given. */
        fun classify(name: String, sessionConfigFileName: String?): ArtifactKind = when {
            // Branches are tried in order, so TargetsForTonight_a.result.json becomes PLAN_RESULT,
            // not NINA_PLAN.
            name.endsWith(".result.json") -> ArtifactKind.PLAN_RESULT
            name.endsWith(".authorship.json") -> ArtifactKind.AUTHORSHIP
            name.endsWith(".plan-variants.json") -> ArtifactKind.PLAN_VARIANTS
            name.endsWith(".seasonal-plan.json") -> ArtifactKind.SEASONAL_SIDECAR
            name == "schedule-report.json" -> ArtifactKind.SCHEDULE_REPORT
            name == "selection.json" -> ArtifactKind.SELECTION
            name == "feasibility.json" -> ArtifactKind.FEASIBILITY
            name.startsWith("TargetsForTonight_") && name.endsWith(".json") -> ArtifactKind.NINA_PLAN
            // Checked after the fixed names, so a config file named selection.json is still
            // SELECTION; with a null config name no file is CONFIG.
            sessionConfigFileName != null && sessionConfigFileName == name -> ArtifactKind.CONFIG
            name.endsWith(".json") -> ArtifactKind.OTHER_JSON
            else -> ArtifactKind.TEXT
        }
    }
}
