/*
 * Turns each navigation section, project status, pipeline step, review metric and setup group into
 * a fixed hint string for the configuration editor. Every function is a pure lookup over its
 * argument with a when expression, so the object holds no state and calls may come in any order.
 * Only stepHint and criterionHint build on the looked-up text, adding a suffix to it.
 */
package com.taldarix.nightfront.ui

import com.taldarix.nightfront.processing.Metric
import com.taldarix.nightfront.processing.ProjectStage

/**
 * Help texts for the configuration editor's nav, step chips and rows.
 */
object HelpText3 {
    /**
     * The when has no else branch, so a new NavSection case stops compiling until it is given a
     * hint here; statusHint and groupHint work the same way.
     */
    fun sectionHint(section: NavSection): String = when (section) {
        NavSection.Projects -> "This config's project folders"
        NavSection.Library -> "The rig's master calibration frames"
        NavSection.Settings -> "Rig folder, import, calibration and stacking"
    }

    fun statusHint(status: ProjectStatus): String = when (status) {
        ProjectStatus.ACTIVE -> "Projects whose target is Active"
        ProjectStatus.PLANNED -> "Projects whose target is Planned"
        ProjectStatus.COMPLETED -> "Projects whose target is completed"
        ProjectStatus.UNLINKED -> "Folders no target of this config owns"
        ProjectStatus.TRANSITS -> "Each transit's folder, made into one FITS folder for HOPS or AstroImageJ"
    }

    fun toggleHint(hidden: Boolean): String =
        if (hidden) "Hide the project lines" else "Show each project's line"

    /**
     * withNext only appends a suffix to the step's text: STACK with true yields the stack hint
     * followed by " (the next step)".
     */
    fun stepHint(step: ProjectStage, withNext: Boolean): String {
        val base = when (step) {
            ProjectStage.BLINK -> "Look through frames and reject ruined ones. Optional"
            ProjectStage.ORGANIZE -> "Sort lights into sessions with masters. Moves files; asks first"
            ProjectStage.CALIBRATE -> "Calibrate against the master library; the number counts lights"
            ProjectStage.REVIEW -> "Measure calibrated lights and reject outliers"
            ProjectStage.ACCEPT -> "Update accepted time from lights on disk. Opens a proposal first"
            ProjectStage.STACK -> "Stack into masters, calibrating first; asks where"
            ProjectStage.COMPLETE -> "Archive the project and stop planning it. Opens a dialog first"
        }
        return if (withNext) "$base (the next step)" else base
    }

    /**
     * Among the six metrics, SNR alone is described as never a limit; the rest state whether
     * smaller or larger values are better.
     */
    fun criterionHint(metric: Metric): String {
        val what = when (metric) {
            Metric.FWHM -> "Star width in pixels; smaller is sharper"
            Metric.ECCENTRICITY -> "Star elongation, 0 is round; smaller is better"
            Metric.STARS -> "Stars detected; more is better"
            Metric.PSF_SIGNAL_WEIGHT -> "Signal weight from the star profiles; larger is better"
            Metric.SNR -> "Signal-to-noise, shown for context and never a limit"
            Metric.MEDIAN -> "Background level, 0–1; lower is better"
        }
        return "$what. Below it, the z"
    }

    fun groupHint(step: SetupStep): String = when (step) {
        SetupStep.Rig -> "The rig folder, its layout and rig-level settings"
        SetupStep.Import -> "Where lights arrive, and whether import removes them"
        SetupStep.Calibration -> "Master flats and Image Calibration"
        SetupStep.Stacking -> "The stacking recipe"
    }
}
