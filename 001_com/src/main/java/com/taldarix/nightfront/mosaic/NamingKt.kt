package com.taldarix.nightfront.mosaic

import com.taldarix.nightfront.processing.BatchSummary
import com.taldarix.nightfront.processing.FlatGroup
import com.taldarix.nightfront.processing.ProcessingIndex
import com.taldarix.nightfront.processing.ProjectLink
import com.taldarix.nightfront.processing.RunOutcome
import com.taldarix.nightfront.remote.IngestOutcome
import com.taldarix.nightfront.remote.RemoteRun
import java.nio.file.Path

/**
 * How [candidate] matches a system: "index" when [systemId] has a project
 * record or the candidate is one of the known names, "name" when no names
 * are known at all and the candidate is one of [key]'s words, else `null`.
 */
internal fun classifyName(
    key: String,
    systemNames: List<String>,
    candidate: String,
    projectNames: Map<String, String>,
    systemId: String?,
): String? {
    // A recorded system id decides before the candidate is looked at, so even an empty candidate
    // classifies as "index" here.
    if (systemId != null && systemId in projectNames) return "index"
    if (candidate.isEmpty()) return null
    // Listed names and recorded names both count, compared case-insensitively.
    if ((systemNames + projectNames.values).any { it.equals(candidate, ignoreCase = true) }) return "index"
    // No names known: fall back to the words of the key.
    if (systemNames.isEmpty() && projectNames.isEmpty()) {
        // Runs of whitespace, hyphens and underscores split the key, and the filter drops the
        // empty word a leading separator leaves; "M31 - north_field" gives M31, north and field.
        val words = key.split(Regex("[\\s\\-_]+")).filter { it.isNotEmpty() }
        return if (words.any { it.equals(candidate, ignoreCase = true) }) "name" else null
    }
    return null
}

/**
 * [names] without any case variant of [name]. With [isSingle] the result is
 * just [name] itself.
 */
internal fun namesExcluding(names: List<String>, name: String, isSingle: Boolean): List<String> =
    if (isSingle) listOf(name) else names.filterNot { it.equals(name, ignoreCase = true) }

/**
 * Replaces every case variant of [old] with [new], then keeps only the first
 * spelling of each name (compared case-insensitively).
 */
internal fun replaceName(names: List<String>, old: String, new: String): List<String> =
    names.map { if (it.equals(old, ignoreCase = true)) new else it }
        .distinctBy { it.lowercase() }

/** Prefers an item whose index holds [systemId], then one whose recorded
 * name matches [name], then the first item. */
internal fun <T> pickBestMatch(
    items: List<T>,
    indexOf: (T) -> ProcessingIndex,
    systemId: String?,
    name: String,
): T? =
    items.firstOrNull { conflictKind(indexOf(it), systemId, name) == "id" }
        ?: items.firstOrNull { conflictKind(indexOf(it), systemId, name) == "name" }
        ?: items.firstOrNull()

/** [pickBestMatch] over the live targets. */
internal fun pickMatchingEntry(targets: List<Target>, systemId: String?, name: String): Target? =
    pickBestMatch(targets.filter { it.isLive }, Target::index, systemId, name)

/**
 * Records [newName] for [key] and makes it one of the names, replacing the
 * key's old name where that is listed. Null when [newName] is empty or
 * nothing would change.
 */
internal fun assignName(index: ProcessingIndex, key: String, newName: String): ProcessingIndex? {
    // An empty name is never recorded.
    if (newName.isEmpty()) return null
    val old = index.projectNames[key]
    val given = index.imagingSystemNames
    // A different old name that is listed gets replaced; otherwise the new
    // name is added unless some spelling of it is already there.
    val names = when {
        // A listed old name that differs beyond case is swapped out; replaceName then keeps the
        // first spelling, so given [A, b] with old "a" and new "B" becomes [B].
        old != null && !old.equals(newName, ignoreCase = true) &&
            given.any { it.equals(old, ignoreCase = true) } -> replaceName(given, old, newName)
        // This also covers a case-only change ("foo" to "Foo"): the list keeps its spelling, but
        // the record below still takes the new one.
        given.any { it.equals(newName, ignoreCase = true) } -> given
        else -> given + newName
    }
    // The exact comparison means a case-only change still returns an updated index, because the
    // record changes.
    if (old == newName && names == given) return null // resubmit of the current name
    return index.copy(
        imagingSystemNames = names,
        projectNames = index.projectNames + (key to newName),
    )
}

/**
 * The index after renaming the system [oldName] to [newName]. With
 * [renameAll] only [newName], the record for [oldName] and that id remain;
 * otherwise the other ids and records stay.
 */
internal fun applyRename(
    index: ProcessingIndex,
    oldName: String?,
    newName: String,
    renameAll: Boolean,
): ProcessingIndex =
    if (renameAll) {
        // Whole run: the new name is the only name left.
        index.copy(
            imagingSystemNames = namesExcluding(index.imagingSystemNames, newName, true),
            projectNames = if (oldName != null) mapOf(oldName to newName) else emptyMap(),
            systemIds = index.systemIds.filter { it == oldName },
        )
    } else {
        // One entry: drop the new name and the old id's recorded name from the
        // names, and the old id together with its record.
        val dropRecord = oldName?.let { index.projectNames[it] }
        // dropRecord is read before the record is removed below; the new name is dropped first,
        // then the old id's recorded name.
        index.copy(
            imagingSystemNames = namesExcluding(index.imagingSystemNames, newName, false)
                .let { if (dropRecord != null) namesExcluding(it, dropRecord, false) else it },
            projectNames = if (oldName != null) index.projectNames - oldName
                else index.projectNames,
            systemIds = index.systemIds.filter { it != oldName },
        )
    }

/** Every name in [index], names first, then recorded names, one spelling each. */
internal fun collectUsedNames(index: ProcessingIndex): List<String> =
    (index.imagingSystemNames + index.projectNames.values)
        .distinctBy { it.lowercase() }

/** [collectUsedNames] without the record of [systemId], [projectName] and the
 * name recorded for [systemId], compared case-insensitively. */
internal fun availableNames(index: ProcessingIndex, systemId: String?, projectName: String): List<String> {
    // Lowercased so the filter below is case-insensitive; with a null systemId only projectName is
    // excluded.
    val own = setOfNotNull(
        projectName.lowercase(),
        systemId?.let { index.projectNames[it]?.lowercase() },
    )
    // The system's own record is removed before collecting, so its name cannot come back through
    // projectNames; a listed copy is still caught by the own filter.
    val independent = index.copy(projectNames = index.projectNames.filterKeys { it != systemId })
    return collectUsedNames(independent).filter { it.lowercase() !in own }
}

/** How [index] matches: "id" by [systemId], "name" by a recorded name of one
 * of its ids, else null. */
internal fun conflictKind(index: ProcessingIndex, systemId: String?, projectName: String): String? = when {
    // An id match wins over a name match; pickBestMatch relies on this order.
    systemId != null && systemId in index.systemIds -> "id"
    // Only records of ids this index holds count, so a record for an id missing from systemIds
    // never produces "name".
    projectName.isNotEmpty() &&
        index.systemIds.any { index.projectNames[it]?.equals(projectName, ignoreCase = true) == true } -> "name"
    else -> null
}

/** The counts behind one batch's status line. */
internal fun summarize(batch: Batch): BatchSummary.Counts =
    BatchSummary.Counts.create(batch.status, batch.progress.entries, batch.subs.size)

/** The rejected flats' part of the archive summary, plus any problems. */
internal fun describeRejects(report: Archive.ArchiveReport): String = buildString {
    // Each clause appears only for a positive count; the rejected counts open with "; " and
    // duplicates continue the clause with ", ".
    if (report.rejectedFiled > 0) append("; ${report.rejectedFiled} rejected flat(s) filed with their set")
    if (report.rejectedCopied > 0) append("; ${report.rejectedCopied} rejected flat(s) copied into their set")
    if (report.duplicates > 0) append(", ${report.duplicates} rejected duplicate(s) discarded")
    if (report.problems.isNotEmpty()) {
        // Problems go on their own lines after a count line, one per problem.
        append("\n${report.problems.size} archive problem(s):\n")
        append(report.problems.joinToString("\n"))
    }
}

/** Archive without moving: the sub line names what stays in place. */
internal fun describeCopied(report: Archive.ArchiveReport): String =
    "${report.copied} sub(s) copied into the archive, originals left where they are" +
        if (report.alreadyThere > 0) ", ${report.alreadyThere} already there" else ""

/**
 * The in-use explanation for a declined archive step; null when not busy.
 * [other] names the other run when known; [peerBusy] picks the wording for
 * subs left in place.
 */
internal fun busyMessage(busy: Boolean, other: String?, peerBusy: Boolean): String? =
    if (!busy) null
    else {
        val who = if (other != null) "another run ($other)" else "another run"
        if (peerBusy)
            "Flat subs not archived yet — $who holds the processing lock, so the subs" +
                " were left in place; Archive all will file them."
        else "Not archiving yet — $who is using the processing tree. Press again when it finishes."
    }

/** The normalized paths of the files in the groups whose key is in [keys]. */
internal fun pathsOf(groups: List<FlatGroup>, keys: Set<String>): Set<Path> =
    groups.filter { it.key in keys }
        .flatMapTo(mutableSetOf()) { g -> g.files.map { it.path.toAbsolutePath().normalize() } }

/** The keys of the groups that own any of [paths]. */
internal fun keysTouching(groups: List<FlatGroup>, paths: Set<Path>): Set<String> =
    if (paths.isEmpty()) emptySet()
    else groups.filter { g -> g.files.any { it.path.toAbsolutePath().normalize() in paths } }
        .mapTo(mutableSetOf()) { it.key }

/** One place for the dialog-open gates: true when any of them is set. */
internal fun anyTrue(first: Boolean, second: Boolean, third: Boolean, fourth: Boolean, fifth: Boolean): Boolean =
    first || second || third || fourth || fifth

/**
 * The dialog's parse verdict: the defect row count when parsed, the
 * failure's reason when unreadable, null when absent.
 */
internal fun describeParseResult(result: com.taldarix.nightfront.processing.ParseResult?): String? =
    when (result) {
        null -> null
        is com.taldarix.nightfront.processing.ParseResult.Parsed ->
            "parsed OK — ${result.document.defects.size} defect row(s)"
        is com.taldarix.nightfront.processing.ParseResult.ParseFailure -> result.reason
    }

/** The archive state of a remote run; [noTool] is the error wording. */
internal fun stateFor(run: RemoteRun, noTool: String): Archive.ArchiveState {
    // The run's recorded outcome is read alongside the ingest outcome; together they pick the
    // state.
    val archived = run.entry.state.outcome
    val ingest = run.ingest
    return when (ingest) {
        is IngestOutcome.Ingested -> when (archived) {
            is RunOutcome.Finished -> if (run.fullyArchived) {
                Archive.ArchiveState.Done
            } else {
                // Progress carries done and remaining notes: 5 notes with 3 done give Progress(3,
                // 2).
                val done = ingest.result.notes.count { it.isDone }
                Archive.ArchiveState.Progress(done, ingest.result.notes.size - done)
            }
            is RunOutcome.Stopped -> Archive.ArchiveState.Failed
            else -> Archive.ArchiveState.Error(noTool)
        }
        is IngestOutcome.AlreadyIngested ->
            if (run.alreadyArchived) Archive.ArchiveState.Done else Archive.ArchiveState.Pending
        // With no ingest outcome, a stopped run still reads as failed; anything else is the
        // no-tool error.
        null ->
            if (archived is RunOutcome.Stopped) Archive.ArchiveState.Failed
            else Archive.ArchiveState.Error(noTool)
        else -> Archive.ArchiveState.Error(noTool)
    }
}

/**
 * What a peer-row button reports: nothing without a [peer], then the local
 * finish, then a cancel request on [target]; otherwise no text and enabled.
 */
internal fun statusFor(
    peer: String?,
    localFinishing: Boolean,
    requestInFlight: Boolean,
    target: String?,
): StatusLine = when {
    // Order matters: without a peer the button is disabled and silent, and a local finish outranks
    // a pending cancel.
    peer == null -> StatusLine(null, false)
    localFinishing -> StatusLine("Finishing on this machine…", false)
    // The peer wording is used when target is null.
    requestInFlight -> StatusLine("Cancelling on ${target ?: "the peer"}…", false)
    else -> StatusLine(null, true)
}

/**
 * The rename guard's verdict: a warning when [effectiveName] follows its
 * linked target and would be renamed back, or null. [pendingTarget] takes
 * the place of the link's target name when given.
 */
internal fun renameWarning(
    effectiveName: String,
    link: ProjectLink?,
    pendingTarget: String?,
): String? {
    // Null when there is neither a pending target nor a linked target name.
    val target = pendingTarget ?: link?.targetName ?: return null
    // A pending target alone never warns; the link must have a target name. Only an explicit false
    // autoRename suppresses, so null counts as enabled.
    return if (link != null && link.targetName != null && link.autoRename != false) {
        "$effectiveName is named after its target $target, so NightFront" +
            " would rename it back. Rename the target instead (Targets page)" +
            " — its folder follows when you Save."
    } else null
}
