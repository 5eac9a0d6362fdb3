@file:JvmName("JobNotices")

package com.taldarix.nightfront.remote

import com.taldarix.nightfront.processing.RunOutcome

/**
 * Note for a Cancel that arrived after the engine on [engineName] had finished
 * and its result was kept.
 */
fun cancelAfterFinishNote(engineName: String): String =
    " — Cancel arrived after the engine on $engineName had finished; the result was kept"

/**
 * Same wording describeJob uses when the outcome is not a failure.
 */
fun describeUncertainStart(subject: String): String =
    mayHaveStartedMessage(subject)

/** Error summary for a remote job: the failure reason when [outcome] is a failure,
 *  otherwise the notice that [subject] may have started it. */
fun describeJob(jobLabel: String, outcome: RunOutcome?, subject: String): RemoteRunSummary =
    buildJobMessage(jobLabel, outcome, subject)

private fun buildJobMessage(
    jobLabel: String,
    outcome: RunOutcome?,
    subject: String,
): RemoteRunSummary {
    // Any outcome other than Failed, including null, gets the may-have-started notice, so the
    // summary is always marked as an error.
    val detail = (outcome as? RunOutcome.Failed)?.reason ?: mayHaveStartedMessage(subject)
    return RemoteRunSummary(text = "$jobLabel: $detail", isError = true)
}

private fun mayHaveStartedMessage(subject: String): String =
    "$subject may have started this job — NightFront keeps checking, and its files " +
        "stay held here until it knows."
