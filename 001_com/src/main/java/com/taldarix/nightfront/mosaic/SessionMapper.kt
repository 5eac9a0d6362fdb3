package com.taldarix.nightfront.mosaic

import com.taldarix.nightfront.app.SessionConfig
import com.taldarix.nightfront.ninalog.ActionStep
import com.taldarix.nightfront.ninalog.AnalysisInput
import com.taldarix.nightfront.ninalog.CurrencyInfo
import com.taldarix.nightfront.ninalog.FileIssue
import com.taldarix.nightfront.ninalog.FrameBounds
import com.taldarix.nightfront.ninalog.NinaSettingField
import com.taldarix.nightfront.ninalog.SiteFactory
import com.taldarix.nightfront.ninalog.StepSummary
import com.taldarix.nightfront.ninalog.SwitchState
import java.nio.file.Path
import java.time.ZoneId

/** Settings built from a session config. */
fun settingsFromConfig(config: SessionConfig): CurrencyInfo =
    CurrencyInfo(
        FrameBounds(
            config.criteria.panelState.toFloat(),
            config.criteria.shadows.toFloat(),
            config.criteria.whiteBalance.toFloat(),
            config.criteria.noiseReduction.toFloat(),
        ),
        SwitchState(
            config.criteria.isGridVisible,
            config.criteria.vignette.toFloat(),
            config.criteria.isSnapToGrid,
            config.criteria.isLockAspect,
        ),
    )

/**
 * Positional: panelState, shadows, whiteBalance, noiseReduction must stay in FrameBounds' order,
 * matching settingsFromConfig.
 */
val ConfigTargets.frameBounds: FrameBounds
    get() = FrameBounds(panelState, shadows, whiteBalance, noiseReduction)

/**
 * Same positional order as the SwitchState built in settingsFromConfig; buildPlan and settingsOf
 * both read it.
 */
val ConfigTargets.timing: SwitchState
    get() = SwitchState(isGridVisible, vignette, isSnapToGrid, isLockAspect)

/**
 * Applies one step to the workspace, then logs the settings before and after it and what the
 * step changed. While [ConfigTargets.blockedReason] is set, only that reason is logged and the
 * step is not applied.
 */
fun applyStep(t: ConfigTargets, step: ActionStep) {
    // A blocked workspace logs only the reason and returns from applyStep; nothing is read or
    // written.
    t.blockedReason?.let { t.weather.logMessage(it); return }
    // Snapshot taken before the action so the logged change compares the pre- and post-step
    // settings.
    val before = storedSettingsOf(t)
    applyStepAction(t, step)
    t.weather.logSettingsChange(before, storedSettingsOf(t))
    t.weather.logMessage(StepSummary.describeSettingChange(step))
}

/** Writes the setting the step moves into the workspace. */
private fun applyStepAction(t: ConfigTargets, step: ActionStep) = when (step) {
    is ActionStep.AdjustmentSuggestion -> when (step.setting) {
        // The when is exhaustive over NinaSettingField, so a new field fails to compile until
        // mapped here. Amounts narrow to Float.
        NinaSettingField.SLEW_CENTER_ROTATE -> t.setHighlights(step.amount.toFloat())
        NinaSettingField.MERIDIAN_FLIP -> t.setShadows(step.amount.toFloat())
        NinaSettingField.DITHER -> t.setWhiteBalance(step.amount.toFloat())
        NinaSettingField.AUTOFOCUS -> t.setNoiseReduction(step.amount.toFloat())
    }
    is ActionStep.Annotate -> { step.vignette?.toFloat()?.let(t::setVignette); t.setLabel2(step.label) }
    is ActionStep.Search -> t.setQuery(step.query)
    is ActionStep.Comment -> t.setComment(step.text)
}

/** Builds the analysis input from the workspace and the given files. */
fun buildPlan(t: ConfigTargets, sources: List<Path>, references: List<Path>, issues: List<FileIssue>): AnalysisInput =
    AnalysisInput(
        sources = sources,
        dots = references,
        location = t.buildLocation(),
        gain = t.gain,
        // An unparseable or blank zone id falls back to the system zone.
        timeZone = runCatching { ZoneId.of(t.title2.trim()) }.getOrDefault(ZoneId.systemDefault()),
        frameBounds = t.frameBounds,
        timing = t.timing,
        siteSettings = SiteFactory.create(t.zoom, t.offsetX, t.label3),
        issues = issues,
    )

/**
 * Reads the same extension properties as buildPlan, so both see identical bounds and timing.
 */
fun settingsOf(t: ConfigTargets): CurrencyInfo = CurrencyInfo(t.frameBounds, t.timing)
