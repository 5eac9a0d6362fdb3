/*
 * Turns one run's stage, status, summary and optional labels into a NotificationEvent with a
 * readable title and body. describeStage supplies the stage word for the title, and formatDuration
 * renders the run time in the footer.
 */
package com.taldarix.nightfront.events

import java.time.Duration
import java.time.Instant

/**
 * Shapes one run's outcome into a notification's title and body.
 */
internal fun buildMessage(
    stage: String,
    status: RunStatus,
    summary: String?,
    finished: Instant,
    label: String? = null,
    rig: String? = null,
    project: String? = null,
    host: String? = null,
    duration: Duration? = null,
): NotificationEvent {
    val what = label?.takeIf { it.isNotBlank() }
    // The rig is wrapped in parentheses only after a label. Label "M31" with rig "R1" gives "M31
    // (R1)", and with no label it gives plain "R1".
    val rigLabel = rig?.takeIf { it.isNotBlank() }?.let { if (what == null) it else "($it)" }
    val subject = listOfNotNull(what, rigLabel).joinToString(" ")
    val detail = host?.takeIf { it.isNotBlank() }?.let { "on $it" }
    // A negative duration is dropped, so the footer leaves out the time.
    val took = duration?.takeIf { !it.isNegative }?.let { "took ${formatDuration(it)}" }
    val footer = listOfNotNull(detail, took).joinToString(" · ")
    val title = "NightFront · ${describeStage(stage)} ${status.verb}${subject.takeIf { it.isNotEmpty() }?.let { " — $it" } ?: ""}"
    val cleaned = summary?.trim()?.takeIf { it.isNotEmpty() }
        ?: "No summary — the run ended before it reported."
    // The footer's first letter is capitalised, so "on h1 · took 5 min" becomes "On h1 · took 5
    // min", set below the summary after a blank line.
    val body = footer.takeIf { it.isNotEmpty() }
        ?.let { "$cleaned\n\n${it.replaceFirstChar { first -> first.uppercase() }}" }
        ?: cleaned

    return NotificationEvent(
        stepId = stage,
        outcome = status,
        title = title,
        body = body,
        rig = rig,
        project = project,
        host = host,
        endedAt = finished,
    )
}

/**
 * Any stage not listed is shown as given.
 */
internal fun describeStage(stage: String): String = when (stage) {
    "import" -> "Import"
    "needs-input" -> "Processing"
    "calibrate" -> "Calibration"
    "test" -> "Test"
    "stack" -> "Stack"
    "review-measure" -> "Review measurement"
    "batch" -> "Batch"
    "completion" -> "Project completion"
    "build-masters" -> "Masters build"
    "remote-collected" -> "Remote job"
    else -> stage
}

/** A duration written the way a person reads it back: `42 s`, `17 min`, `1 h 12 min`. */
internal fun formatDuration(duration: Duration): String {
    val seconds = duration.seconds
    return when {
        seconds < 1 -> "under 1 s"
        seconds < 60 -> "$seconds s"
        // Partial units are cut off, not rounded: 119 s shows as "1 min" and 4320 s as "1 h 12
        // min".
        seconds < 3600 -> "${seconds / 60} min"
        else -> "${seconds / 3600} h ${seconds % 3600 / 60} min"
    }
}
