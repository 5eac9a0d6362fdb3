/*
 * Lists the steps that can be chosen for notifications, each with a label, and the steps left out,
 * each with a reason. A map built from the chosen steps answers lookups by id.
 */
package com.taldarix.nightfront.events

/**
 * The steps that can be chosen for notifications, and the ones that can't.
 */
object StepCatalog {
    /**
     * Each id should be unique, because the lookup map keeps only the last step for a repeated id.
     */
    val steps: List<NotificationStep> = listOf(
        NotificationStep("calibrate", "Calibrate"),
        NotificationStep("build-masters", "Build masters"),
        NotificationStep("stack", "Stack (including calibrate then stack)"),
        NotificationStep("review-measure", "Review measurement"),
        NotificationStep("batch", "Batch (Calibrate all / Stack all)"),
        NotificationStep("import", "Import"),
        NotificationStep("completion", "Complete project"),
        NotificationStep("remote-collected", "Remote job finished"),
        NotificationStep("needs-input", "Needs your input")
    )
    /**
     * Exclusions hold display names, not ids, so containsStep never looks at them.
     */
    val exclusions: List<ExcludedStep> = listOf(
        ExcludedStep("Flat-blink queue and commit", "interactive"),
        ExcludedStep("Blink commit", "interactive"),
        ExcludedStep("Archive", "not walk-away work"),
        ExcludedStep("Copy to library", "not walk-away work"),
        ExcludedStep("Remove frames", "fast and interactive"),
        ExcludedStep("Organize", "fast and interactive"),
        ExcludedStep("Clean working folder", "fast and interactive"),
        ExcludedStep("Rename / merge", "fast and interactive"),
        ExcludedStep("Nightly and seasonal GA runs", "a follow-up once this ships")
    )
    private val stepsById: Map<String, NotificationStep> = steps.associateBy { it.id }

    /**
     * Matches ids exactly and case-sensitively. For example, "stack" gives true, but "Stack" or a
     * label gives false.
     */
    fun containsStep(id: String): Boolean = stepsById.containsKey(id)
}
