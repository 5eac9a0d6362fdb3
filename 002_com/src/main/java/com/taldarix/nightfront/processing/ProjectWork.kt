package com.taldarix.nightfront.processing

/**
 * How much work each stage has for one project, and whether each stage can run.
 * Completeness is derived from these rather than stored.
 */
data class ProjectWork(
    val inboxFrames: Int = 0,
    val organizePending: Boolean = false,
    val lightsToCalibrate: Int = 0,
    val lightsToReview: Int = 0,
    val rowsToAccept: Int = 0,
    /** Lights that still need stacking. */
    val lightsToStack: Int = 0,
    // Whether each stage can run; a stage that cannot is left out of nextStage().
    val blinkUsable: Boolean = true,
    val engineUsable: Boolean = true,
    val calibrateUsable: Boolean = engineUsable,
    val stackUsable: Boolean = engineUsable,
    val reviewUsable: Boolean = true,
    val acceptUsable: Boolean = true,
    val hasStackedMasters: Boolean = false,
    /** Whether the project's acquisition goal is met. */
    val goalMet: Boolean = false,
) {
    fun hasWork(stage: ProjectStage): Boolean = when (stage) {
        // A count of zero or below means no work.
        ProjectStage.BLINK -> inboxFrames > 0
        ProjectStage.ORGANIZE -> organizePending
        ProjectStage.CALIBRATE -> lightsToCalibrate > 0
        ProjectStage.REVIEW -> lightsToReview > 0
        ProjectStage.ACCEPT -> rowsToAccept > 0
        ProjectStage.STACK -> lightsToStack > 0
        // Complete needs both a stacked master and the goal met.
        ProjectStage.COMPLETE -> hasStackedMasters && goalMet
    }

    fun isUsable(stage: ProjectStage): Boolean = when (stage) {
        ProjectStage.BLINK -> blinkUsable
        ProjectStage.ORGANIZE -> true
        ProjectStage.CALIBRATE -> calibrateUsable
        // REVIEW needs engineUsable as well as reviewUsable. For CALIBRATE and STACK, engineUsable
        // only sets the default, so an explicit true still lets them run with the engine unusable.
        ProjectStage.REVIEW -> engineUsable && reviewUsable
        ProjectStage.ACCEPT -> acceptUsable
        ProjectStage.STACK -> stackUsable
        // COMPLETE is always usable and comes last in ProjectStage, so nextStage returns it only
        // when no earlier stage both has work and can run.
        ProjectStage.COMPLETE -> true
    }

    /**
     * The earliest stage that has work and can run, or `null` when there is none.
     */
    fun nextStage(): ProjectStage? =
        ProjectStage.entries.firstOrNull { hasWork(it) && isUsable(it) }
}
