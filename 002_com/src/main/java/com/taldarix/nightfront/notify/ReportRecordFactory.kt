package com.taldarix.nightfront.notify

import com.taldarix.nightfront.events.buildMessage
import com.taldarix.nightfront.events.describeStage
import java.time.Duration
import java.time.Instant

/** Builds the notification a finished run sends, through the events package's report format. */
object ReportRecordFactory {
    fun create(
        source: String,
        status: RunStatus,
        message: String?,
        detail: String? = null,
        subtitle: String? = null,
        project: String? = null,
        location: String? = null,
        duration: Duration? = null,
        at: Instant,
    ): Notification = buildMessage(
        stage = source,
        status = status,
        summary = message,
        finished = at,
        label = subtitle,
        rig = detail,
        project = project,
        host = location,
        duration = duration,
    )

    /** The label a step is shown under; an unknown step shows as given. */
    fun displayLabel(step: String): String = describeStage(step)
}
