/*
 * Converts between the editable analysis form state, a loaded SessionConfig and the request and
 * overhead types of the log analysis. The form keeps its minutes and hours as Float, so the values
 * are widened to Double on the way out and narrowed to Float when an adjustment is written back.
 * toGeometry and toRotation supply the overhead part shared by buildPlan and toSnapshot.
 * applyDevice changes the form in place and reports the change to the controller as a before and
 * after pair.
 */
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
 * Each Float form field is widened to Double. toRotation does the same for the autofocus interval.
 */
fun toGeometry(m: AnalysisState) = OverheadCurrentValues(
    slewCenterRotateMinutes = m.slewCenterRotateMinutes.toDouble(),
    meridianFlipMinutes = m.meridianFlipMinutes.toDouble(),
    ditherMinutes = m.ditherMinutes.toDouble(),
    autofocusMinutes = m.autofocusMinutes.toDouble(),
)

fun toRotation(m: AnalysisState) = AutofocusSwitches(
    periodicEnabled = m.autofocusPeriodicEnabled,
    intervalHours = m.autofocusIntervalHours.toDouble(),
    onFilterChange = m.autofocusOnFilterChange,
    afterSlew = m.autofocusAfterSlew,
)

/** Apply a shared overhead adjustment to the current editable inputs. */
fun applyDevice(m: AnalysisState, v: OverheadSetting) {
    // When a reason is set, nothing is applied. The reason is shown and no before/after pair is
    // saved.
    m.unchangedReason?.let {
        m.controller.notice = it
        return
    }
    // The snapshots must be taken on either side of applyAdjustment. Taking both after it would
    // record two equal settings.
    val before = createSettings(m)
    applyAdjustment(m, v)
    val after = createSettings(m)
    m.controller.recordApply(before, after)
    // The notice now describes the adjustment just applied, replacing whatever it held before.
    m.controller.notice = AnalysisReport.describeChange(v)
}

private fun applyAdjustment(m: AnalysisState, v: OverheadSetting) {
    when (v) {
        is OverheadSetting.SetMinutes -> when (v.setting) {
            // Minutes arrive as a number and are stored as Float, so 2.5 becomes 2.5f.
            OverheadDelayKind.SLEW_CENTER_ROTATE -> m.slewCenterRotateMinutes = v.minutes.toFloat()
            OverheadDelayKind.MERIDIAN_FLIP -> m.meridianFlipMinutes = v.minutes.toFloat()
            OverheadDelayKind.DITHER -> m.ditherMinutes = v.minutes.toFloat()
            OverheadDelayKind.AUTOFOCUS -> m.autofocusMinutes = v.minutes.toFloat()
        }
        is OverheadSetting.SetAutofocusPeriodic -> {
            // A null interval leaves the stored interval as it is, and only the enabled flag
            // changes.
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
    val twilight = m.twilight
    // The id is trimmed first. A null id makes ZoneId.of throw, and runCatching turns that into
    // the system default as well.
    val zone = runCatching { ZoneId.of(m.session.location.timezoneId?.trim()) }
        .getOrElse { ZoneId.systemDefault() }

    // Images become logFiles and acquisition logs become planFiles. The redaction hints are built
    // from one latitude and longitude pair plus the site name. forecastHistoryConfig stays null
    // when no history file is set.
    return LogAnalysisRequest(
        logFiles = images,
        planFiles = acquisitionLogs,
        location = site,
        twilightType = twilight,
        fallbackZone = zone,
        current = toGeometry(m),
        switches = toRotation(m),
        hints = RedactionRuleBuilder.buildRules(listOf(m.siteLatitude to m.siteLongitude), m.siteName),
        keptPlans = kept,
        movingTargetNames = collectNames(m),
        severalSites = m.severalSites,
        forecastHistoryConfig = m.forecastHistoryFile?.toPath(),
    )
}

/**
 * Target names carried by the current form; only rows with motion are
 * counted.
 */
fun collectNames(m: AnalysisState): Set<String> =
    (m.bookings().filter { it.motion != null }.map { it.name } +
     m.targets.filter { it.motion != null }.mapNotNull { it.name }).toSet()

/** Names of the targets with motion in a loaded configuration. */
fun collectTargetNames(config: SessionConfig): Set<String> =
    config.targets.filter { it.motion != null }.mapNotNull { it.name }.toSet()

/** Overhead inputs taken from a loaded configuration. */
fun toSessionState(config: SessionConfig): UnsavedOverheadInputs {
    // These saved values fill the same fields that toSnapshot fills from the live form, with the
    // interval read from the autofocus criteria.
    val criteria = config.criteria
    return UnsavedOverheadInputs(
        current = OverheadCurrentValues(
            slewCenterRotateMinutes = criteria.slewCenterRotateMinutes,
            meridianFlipMinutes = criteria.meridianFlipMinutes,
            ditherMinutes = criteria.ditherMinutes,
            autofocusMinutes = criteria.autofocusMinutes,
        ),
        switches = AutofocusSwitches(
            periodicEnabled = criteria.autofocusPeriodicEnabled,
            intervalHours = criteria.autofocusIntervalHours,
            onFilterChange = criteria.autofocusOnFilterChange,
            afterSlew = criteria.autofocusAfterSlew,
        ),
    )
}

/** Overhead inputs taken from the live form. */
fun toSnapshot(m: AnalysisState): UnsavedOverheadInputs =
    UnsavedOverheadInputs(current = toGeometry(m), switches = toRotation(m))
