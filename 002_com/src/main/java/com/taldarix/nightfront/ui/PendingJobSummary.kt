package com.taldarix.nightfront.ui

import com.taldarix.nightfront.remote.PendingRemoteJob
import com.taldarix.nightfront.remote.PendingRemoteJobStore
import com.taldarix.nightfront.remote.RemoteJobCollector.Report as OutcomeReport
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Formats like "Mar 4 21:30", with no year or seconds.
 */
private val timeFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern("MMM d HH:mm")

/**
 * A line describing [job]. When [outcome] is present it shows the outcome's entry; otherwise it
 * reports that the job has not yet been collected.
 */
fun describeJob(
    job: PendingRemoteJob,
    outcome: OutcomeReport?,
    zone: ZoneId = ZoneId.systemDefault(),
): String {
    // A missing or unparseable dispatch time leaves sentAt empty instead of failing. A parsed one
    // gains a leading space, e.g. " Mar 4 21:30".
    val sentAt = PendingRemoteJobStore.parseInstant(job.dispatchedAt)
        ?.let { " ${timeFormatter.withZone(zone).format(it)}" }
        .orEmpty()
    return if (outcome != null) {
        "${outcome.text} (sent$sentAt)"
    } else {
        "${job.describe} — sent to ${job.peerName}$sentAt; not yet collected."
    }
}
