package com.taldarix.nightfront.ui

import com.taldarix.nightfront.app.SessionConfig
import com.taldarix.nightfront.ninalog.AnalysisReport
import com.taldarix.nightfront.ninalog.AutofocusSwitches
import com.taldarix.nightfront.ninalog.KeptPlanFile
import com.taldarix.nightfront.ninalog.LogAnalysisRequest
import com.taldarix.nightfront.ninalog.OverheadCurrentValues
import com.taldarix.nightfront.ninalog.OverheadDelayKind
import com.taldarix.nightfront.ninalog.OverheadSetting
import com.taldarix.nightfront.ninalog.RedactionRuleBuilder
import com.taldarix.nightfront.ninalog.UnsavedOverheadInputs
import java.nio.file.Path
import java.time.ZoneId

/**
 * buildPlan and toSnapshot both use this, so they read the same four delay fields.
 */
fun toGeometry(m: AnalysisState) = OverheadCurrentValues(
    slewCenterRotateMinutes = m.slewCenterRotateMinutes,
    meridianFlipMinutes = m.meridianFlipMinutes,
    ditherMinutes = m.ditherMinutes,
    autofocusMinutes = m.autofocusMinutes,
)

fun toRotation(m: AnalysisState) = AutofocusSwitches(
    autofocusPeriodicEnabled = m.autofocusPeriodicEnabled,
    autofocusIntervalHours = m.autofocusIntervalHours,
    autofocusOnFilterChange = m.autofocusOnFilterChange,
    autofocusAfterSlew = m.autofocusAfterSlew,
)

/** Apply a shared overhead adjustment to the current editable inputs. */
fun applyDevice(m: AnalysisState, v: OverheadSetting) {
    // When a reason is set, nothing is applied. The store records the skip and no before/after
    // pair is saved.
    m.unchangedReason?.let {
        m.planStore.skip(it)
        return
    }
    // The snapshot must be taken before applyAdjustment so that the store gets the state both
    // before and after the change.
    val before = SettingsUtils.createSettings(m)
    applyAdjustment(m, v)
    val after = SettingsUtils.createSettings(m)
    m.planStore.save(before, after)
    m.planStore.saveReport(AnalysisReport.describeChange(v))
}

private fun applyAdjustment(m: AnalysisState, v: OverheadSetting) {
    when (v) {
        is OverheadSetting.SetMinutes -> when (v.setting) {
            // Minutes are converted to Float because the form holds Float values. For example, 3
            // becomes 3.0f.
            OverheadDelayKind.SLEW_CENTER_ROTATE -> m.slewCenterRotateMinutes = v.minutes.toFloat()
            OverheadDelayKind.MERIDIAN_FLIP -> m.meridianFlipMinutes = v.minutes.toFloat()
            OverheadDelayKind.DITHER -> m.ditherMinutes = v.minutes.toFloat()
            OverheadDelayKind.AUTOFOCUS -> m.autofocusMinutes = v.minutes.toFloat()
        }
        is OverheadSetting.SetAutofocusPeriodic -> {
            // A null interval keeps the current hours, so only the enabled flag changes.
            v.intervalHours?.let { m.autofocusIntervalHours = it.toFloat() }
            m.autofocusPeriodicEnabled = v.enabled
        }
        is OverheadSetting.SetAutofocusOnFilterChange -> m.autofocusOnFilterChange = v.enabled
        is OverheadSetting.SetAutofocusAfterSlew -> m.autofocusAfterSlew = v.enabled
    }
}

/**
 * Assemble the shared request from the current form state. An unparsable
 * timezone falls back to the system default.
 */
fun buildPlan(
    m: AnalysisState,
    images: List<Path>,
    acquisitionLogs: List<Path>,
    kept: List<KeptPlanFile>,
): LogAnalysisRequest {
    val site = m.location
    val twilight = m.twilightType
    // The id is trimmed before parsing. Any id that ZoneId.of rejects falls back to the system
    // default, so a bad entry never fails the request.
    val zone = runCatching { ZoneId.of(m.siteSettings.timezoneId.trim()) }
        .getOrElse { ZoneId.systemDefault() }

    // forecastHistoryPath is null when no history file is set. Redaction rules come from the
    // machine names and the site name.
    return LogAnalysisRequest(
        images = images,
        acquisitionLogs = acquisitionLogs,
        location = site,
        twilightType = twilight,
        zone = zone,
        geometry = toGeometry(m),
        rotation = toRotation(m),
        redactionRules = RedactionRuleBuilder.buildRules(m.machineNames, m.siteName),
        keptPlanFiles = kept,
        observedObjects = collectNames(m),
        multipleSitesVerified = m.severalSites,
        forecastHistoryPath = m.forecastHistoryFile?.toPath(),
    )
}

/**
 * Target names carried by the current form; only rows with motion are
 * counted.
 */
fun collectNames(m: AnalysisState): Set<String> =
    (m.bookingForms.filter { it.motion != null }.map { it.name } +
     m.targets.filter { it.motion != null }.mapNotNull { it.name }).toSet()

/** Names of the targets with motion in a loaded configuration. */
fun collectTargetNames(config: SessionConfig): Set<String> =
    config.targets.filter { it.motion != null }.mapNotNull { it.name }.toSet()

/** Overhead inputs taken from a loaded configuration. */
fun toSessionState(config: SessionConfig): UnsavedOverheadInputs {
    // Criteria values are converted to Float to give the same shape as toSnapshot builds from the
    // live form.
    val criteria = config.criteria
    return UnsavedOverheadInputs(
        geometry = OverheadCurrentValues(
            slewCenterRotateMinutes = criteria.slewCenterRotateMinutes.toFloat(),
            meridianFlipMinutes = criteria.meridianFlipMinutes.toFloat(),
            ditherMinutes = criteria.ditherMinutes.toFloat(),
            autofocusMinutes = criteria.autofocusMinutes.toFloat(),
        ),
        rotation = AutofocusSwitches(
            autofocusPeriodicEnabled = criteria.autofocusPeriodicEnabled,
            autofocusIntervalHours = criteria.autofocusIntervalHours.toFloat(),
            autofocusOnFilterChange = criteria.autofocusOnFilterChange,
            autofocusAfterSlew = criteria.autofocusAfterSlew,
        ),
    )
}

/** Overhead inputs taken from the live form. */
fun toSnapshot(m: AnalysisState): UnsavedOverheadInputs =
    UnsavedOverheadInputs(geometry = toGeometry(m), rotation = toRotation(m))
