/*
 * Enumerates the kinds of log anomaly a DiagnosticFinding can carry; each constant holds a fixed
 * human-readable label naming the kind, not any single occurrence.
 */
package com.taldarix.nightfront.ninalog

enum class FindingKind(val label: String) {
    ERROR("NightFront error"),
    WARNING("NightFront warning"),
    UNFINISHED_UPDATE_OR_REPLAN("Nightly Update or Replan did not finish"),
    NO_PLAN_APPLIED("No plan applied"),
    REPLAN_DECLINED("Replan declined"),
    EMPTY_CONTAINER("NightFront container ran with no targets"),
    PLUGIN_VERSION_CHANGED("NightFront plugin version changed within one NINA run"),
    TRIGGER_LOOP("NightFront trigger fired repeatedly"),
}
