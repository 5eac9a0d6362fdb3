/*
 * Holds the fixed set of job steps that can send notifications, and checks whether a given step id
 * belongs to it. The step list is turned into an id-keyed map once, when the object is first
 * initialized, so each hasStep call is a single map lookup.
 */
package com.taldarix.nightfront.notify

/**
 * Catalog of the job steps that can send notifications, looked up by their durable step id.
 */
internal object JobCatalog {
    /**
     * Ids must be distinct: associateBy keeps only the last step for a repeated id, so a duplicate
     * would hide the earlier entry from lookups.
     */
    val steps: List<JobStep> = listOf(
        JobStep(id = "calibrate", buttonLabel = "Calibrate"),
        JobStep(id = "build-masters", buttonLabel = "Build masters"),
        JobStep(id = "stack", buttonLabel = "Stack (including calibrate then stack)"),
        JobStep(id = "review-measure", buttonLabel = "Review measurement"),
        JobStep(id = "batch", buttonLabel = "Batch (Calibrate all / Stack all)"),
        JobStep(id = "import", buttonLabel = "Import"),
        JobStep(id = "completion", buttonLabel = "Complete project"),
        JobStep(id = "transit-convert", buttonLabel = "Make FITS set (transits)"),
        JobStep(id = "transit-photometry", buttonLabel = "Run photometry / Calibrate for photometry (transits)"),
        JobStep(id = "remote-collected", buttonLabel = "Remote job finished"),
        JobStep(id = "needs-input", buttonLabel = "Needs your input"),
    )

    /** Background tasks, each with a note on how it suits being walked away from. */
    private val backgroundTasks: List<BackgroundTask> = listOf(
        BackgroundTask("Flat-blink queue and commit", "interactive"),
        BackgroundTask("Blink commit", "interactive"),
        BackgroundTask("Archive", "not walk-away work"),
        BackgroundTask("Copy to library", "not walk-away work"),
        BackgroundTask("Remove frames", "fast and interactive"),
        BackgroundTask("Organize", "fast and interactive"),
        BackgroundTask("Clean working folder", "fast and interactive"),
        BackgroundTask("Rename / merge", "fast and interactive"),
        BackgroundTask("Nightly and seasonal GA runs", "a follow-up once this ships"),
    )

    /**
     * Built from steps during initialization, so it must stay below steps; placed above, steps
     * would still be null when this initializer runs.
     */
    private val stepsById: Map<String, JobStep> = steps.associateBy { it.id }

    /**
     * Matches the id exactly and case-sensitively, never the button label: "stack" gives true,
     * "Stack" gives false.
     */
    fun hasStep(stepId: String): Boolean = stepsById.containsKey(stepId)
}
