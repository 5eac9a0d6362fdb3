package com.taldarix.nightfront.ui

import com.taldarix.nightfront.processing.CalibrationResult
import com.taldarix.nightfront.processing.FrameKind
import com.taldarix.nightfront.processing.MasterGroup
import com.taldarix.nightfront.processing.ProcessingIndex
import com.taldarix.nightfront.processing.ProjectLink
import com.taldarix.nightfront.processing.RunOutcome
import com.taldarix.nightfront.processing.TargetRanking
import com.taldarix.nightfront.remote.IngestOutcome
import com.taldarix.nightfront.remote.RemoteCalibration
import com.taldarix.nightfront.ui.ProcessingViewModel.ArchiveSummary
import com.taldarix.nightfront.ui.ProcessingViewModel.CalibrationState
import java.nio.file.Files
import java.nio.file.Path

// The frame kinds treated as calibration frames.
val CALIBRATION_KINDS: Set<FrameKind> =
    setOf(FrameKind.FLAT, FrameKind.BIAS, FrameKind.DARK, FrameKind.DARKFLAT)

/**
 * How [newName] clashes with [names] and the values of [aliases]: `"index"` when
 * [alias] is already a key of [aliases] or [newName] matches a known name ignoring
 * case, `"name"` when nothing is known yet and [newName] is one of the words of
 * [name], or null.
 */
fun classifyConflict(
    name: String,
    names: List<String>,
    newName: String,
    aliases: Map<String, String>,
    alias: String?,
): String? = when {
    // The alias check runs before the emptiness check, so an already-used alias reports "index"
    // even with an empty new name.
    alias != null && alias in aliases -> "index"
    newName.isEmpty() -> null
    (names + aliases.values).any { it.equals(newName, ignoreCase = true) } -> "index"
    // A "name" clash is only possible on an empty index. Runs of whitespace, hyphens and
    // underscores split the name, and empty pieces from a leading separator are skipped. For
    // example "Rig-A_main" gives "Rig", "A", "main".
    names.isEmpty() && aliases.isEmpty() &&
        name.split(Regex("[\\s\\-_]+")).any { it.isNotEmpty() && it.equals(newName, ignoreCase = true) } -> "name"
    else -> null
}

/** A name list narrowed to [name] (exclusive) or with every [name] dropped, ignoring case. */
fun keepOnlyOrExclude(list: List<String>, name: String, keepOnly: Boolean): List<String> =
    if (keepOnly) { listOf(name) } else { list.filterNot { it.equals(name, ignoreCase = true) } }

/** A name list with [old] renamed to [new], case-duplicates collapsed in place. */
fun renameAndDedupe(names: List<String>, old: String, new: String): List<String> =
    names.map { if (it.equals(old, ignoreCase = true)) { new } else { it } }
        .distinctBy { it.lowercase() }

/** With [keepOnly], the index narrowed to [name] under [removedId]; otherwise
 *  [removedId], its mapped name and [name] are dropped from the index. */
fun renameInIndex(
    index: ProcessingIndex,
    removedId: String?,
    name: String,
    keepOnly: Boolean,
): ProcessingIndex {
    val current = if (!keepOnly && removedId != null) { index.systemIds[removedId] } else { null }
    // keepOnly yields exactly [name], whether or not the list held it.
    val kept = keepOnlyOrExclude(index.imagingSystemNames, name, keepOnly)
    // When excluding, the name the removed id mapped to is dropped as well as the given name.
    val names = if (current != null) { keepOnlyOrExclude(kept, current, false) } else { kept }
    // keepOnly leaves only removedId → name, or no mapping at all when removedId is null.
    val aliases = if (keepOnly) { if (removedId != null) { mapOf(removedId to name) } else { emptyMap() } }
        else { if (removedId != null) { index.systemIds - removedId } else { index.systemIds } }
    // With keepOnly and a null removedId no entry survives. When excluding with a null removedId
    // every entry is kept.
    val primary = index.primaryFor.filter { if (keepOnly) { it == removedId } else { it != removedId } }
    return index.copy(imagingSystemNames = names, systemIds = aliases, primaryFor = primary)
}

/** The index with [alias] mapped to [name]: the alias's previous name in the name
 *  list is renamed to [name], otherwise [name] is added unless already listed.
 *  Null when [name] is empty or nothing would change. */
fun addAlias(index: ProcessingIndex, alias: String, name: String): ProcessingIndex? {
    if (name.isEmpty()) { return null }
    val existing = index.systemIds[alias]
    val names = index.imagingSystemNames
    val newNames = when {
        existing != null && !existing.equals(name, ignoreCase = true) &&
            names.any { it.equals(existing, ignoreCase = true) } -> renameAndDedupe(names, existing, name)
        names.any { it.equals(name, ignoreCase = true) } -> names
        else -> names + name
    }
    // This compares case-sensitively, so a mapping changed only in letter case still yields a new
    // index with the new casing stored under the alias.
    if (existing == name && newNames == names) { return null }
    return index.copy(imagingSystemNames = newNames, systemIds = index.systemIds + (alias to name))
}

/** Every name the index already knows, case-insensitively distinct. */
fun distinctNamesIgnoreCase(index: ProcessingIndex): List<String> =
    (index.imagingSystemNames + index.systemIds.values).distinctBy { it.lowercase() }

/** The first of [servable] whose index knows [id] (`"id"`), else the first whose
 *  index knows [name] (`"name"`), else the first one at all. */
fun <T> findMatch(
    servable: List<T>,
    indexOf: (T) -> ProcessingIndex,
    id: String?,
    name: String,
): T? =
    servable.firstOrNull { conflictKind(indexOf(it), id, name) == "id" }
        ?: servable.firstOrNull { conflictKind(indexOf(it), id, name) == "name" }
        ?: servable.firstOrNull()

/** [findMatch] over the views that pass [RigView.hasServesBy]. */
fun findIndexedMatch(servable: List<RigView>, id: String?, name: String): RigView? =
    findMatch(servable.filter { it.hasServesBy }, RigView::index, id, name)

/** The ranking entry for [row]. */
fun rankingEntry(row: TargetRow): TargetRanking.Entry =
    TargetRanking.Entry.of(row.name, row.target.name, row.frames.size)

/** The extra details appended to an archive report. */
fun archiveDetailText(summary: ArchiveSummary): String =
    (if (summary.rejectedFlatsFiled > 0) "; ${summary.rejectedFlatsFiled} rejected flat(s) filed with their set" else "") +
        (if (summary.rejectedFlatsCopied > 0) "; ${summary.rejectedFlatsCopied} rejected flat(s) copied into their set" else "") +
        (if (summary.duplicatesDiscarded > 0) ", ${summary.duplicatesDiscarded} rejected duplicate(s) discarded" else "") +
        (if (summary.problems.isEmpty()) "" else "\n${summary.problems.size} archive problem(s):\n" +
            summary.problems.joinToString("\n"))

/** The report for subs copied into the archive. */
fun copySummaryText(summary: ArchiveSummary): String =
    "${summary.copiedCount} sub(s) copied into the archive, originals left where they are" +
        (if (summary.alreadyArchivedCount > 0) ", ${summary.alreadyArchivedCount} already there" else "")

/** True when [path] is a regular file with content; false on any error. */
fun isNonEmptyFile(path: Path): Boolean =
    runCatching { Files.isRegularFile(path) && Files.size(path) > 0L }.getOrDefault(false)

/** The names [index] already knows, minus [thisName] and the name mapped to
 *  [thisId], with [thisId] itself left out of the lookup. */
fun unusedNames(index: ProcessingIndex, thisId: String?, thisName: String): List<String> {
    // The mapped name is looked up before thisId's entry is filtered out, so it still reaches
    // selfKeys.
    val selfKeys = setOfNotNull(thisName.lowercase(), thisId?.let { index.systemIds[it]?.lowercase() })
    // The name mapped to thisId is dropped even when it also sits in the name list or under
    // another alias, because selfKeys removes it afterwards.
    return distinctNamesIgnoreCase(index.copy(systemIds = index.systemIds.filterKeys { it != thisId }))
        .filter { it.lowercase() !in selfKeys }
}

/** How a name collides with [index]: `"id"` ([primaryId] is already listed),
 *  `"name"` (a listed id is already mapped to [name]), or null. */
fun conflictKind(index: ProcessingIndex, primaryId: String?, name: String): String? = when {
    // The id check comes before the emptiness check, so a listed primary id reports "id" even when
    // the name is empty.
    primaryId != null && primaryId in index.primaryFor -> "id"
    name.isEmpty() -> null
    // Only names mapped from listed primary ids count; ids mapped but absent from primaryFor are
    // ignored.
    index.primaryFor.any { p -> index.systemIds[p]?.equals(name, ignoreCase = true) == true } -> "name"
    else -> null
}

/** The resolved paths the master groups named by [names] cover. */
fun pathsFor(groups: List<MasterGroup>, names: Set<String>): Set<Path> =
    groups.filter { it.proposedFileName in names }
        .flatMapTo(mutableSetOf()) { g -> g.frames.map { it.path.toAbsolutePath().normalize() } }

/** The group names covering any of [paths] (by resolved path). */
fun namesForPaths(groups: List<MasterGroup>, paths: Set<Path>): Set<String> {
    // An empty set gives the same empty result as the scan, without resolving every frame path.
    if (paths.isEmpty()) { return emptySet() }
    // Paths are compared in absolute, normalized form, which is the form pathsFor returns.
    return groups
        .filter { g -> g.frames.any { it.path.toAbsolutePath().normalize() in paths } }
        .mapTo(mutableSetOf()) { it.proposedFileName }
}

/** True when any of the flags is set. */
fun anyTrue(first: Boolean, second: Boolean, third: Boolean, fourth: Boolean, fifth: Boolean): Boolean =
    first || second || third || fourth || fifth

/** The Parse button's status text for [effect]; null when nothing was parsed. */
fun parseStatusText(effect: CalibrationResult?): String? =
    when (effect) {
        null -> null
        is CalibrationResult.Ready ->
            "parsed OK — ${effect.cosmetic.defectMapSha256.size} defect row(s)"
        is CalibrationResult.Refused -> effect.message
    }

/** The calibration state shown for a remote calibration [dispatch] on [command]. */
fun stateFromRemote(dispatch: RemoteCalibration, command: String): CalibrationState =
    when (val ingestion = dispatch.ingestion) {
        // Ingested: a completed run reports its ok and failed notes, unless the
        // cancel was handled locally.
        is IngestOutcome.Ingested -> when (dispatch.record.summary.outcome) {
            is RunOutcome.Completed ->
                if (dispatch.isCancelHandledLocally) { CalibrationState.CancelPressedResult }
                else {
                    val ok = ingestion.result.notes.count { it.isOk }
                    // The rest count as failed: 5 notes with 3 ok give (3, 2).
                    CalibrationState.PartialResult(ok, ingestion.result.notes.size - ok)
                }
            is RunOutcome.Cancelled -> CalibrationState.CancelledResult
            else -> CalibrationState.NoLightResult(command)
        }
        // Already ingested: a requested cancel still shows as pressed.
        is IngestOutcome.AlreadyIngested ->
            if (dispatch.isCancelRequested) CalibrationState.CancelPressedResult
            else CalibrationState.AlreadyRecordedResult
        // Nothing ingested: a cancelled run stays cancelled.
        null -> when (dispatch.record.summary.outcome) {
            is RunOutcome.Cancelled -> CalibrationState.CancelledResult
            else -> CalibrationState.NoLightResult(command)
        }
        else -> CalibrationState.NoLightResult(command)
    }

/** The cancel control's state: no text and disabled without [activeRun], a
 *  progress text while finishing locally or cancelling on the peer, else enabled. */
fun cancelState(activeRun: String?, finishingLocally: Boolean, cancellingOnPeer: Boolean, peerName: String?): CancelState =
    when {
        activeRun == null -> CancelState(null, false)
        // Checked before the peer case, so the local text wins when both flags are set. The
        // control stays disabled in either case.
        finishingLocally -> CancelState("Finishing on this machine…", false)
        cancellingOnPeer -> CancelState("Cancelling on ${peerName ?: "the peer"}…", false)
        else -> CancelState(null, true)
    }

/**
 * A warning for renaming [kind] when its [binding] has a source label and is not
 * marked unmanaged; null otherwise or when no source label is known.
 */
fun renameWarning(kind: String, binding: ProjectLink?, indexedSourceLabel: String?): String? {
    // The indexed label wins for the message text, but the warning still requires the binding's
    // own source label below.
    val source = indexedSourceLabel ?: binding?.sourceLabel ?: return null
    return if (binding?.sourceLabel != null && binding.managed != false) {
        "$kind is named after its target $source: rename the target instead (Targets page); " +
            "its folder follows on Save."
    } else {
        // Also reached when only the indexed label is known. A binding whose managed flag is null
        // counts as managed and warns.
        null
    }
}

/** The message while another run holds the processing lock; null when
 *  [needsInfo] is false. [showAll] picks the wording for subs left in place. */
fun lockMessage(needsInfo: Boolean, status: String?, showAll: Boolean): String? {
    if (!needsInfo) { return null }
    // Without a status the message just says "another run".
    val system = status?.let { "another run ($it)" } ?: "another run"
    return if (showAll) { "Subs not archived yet — $system holds the processing lock; left in place, Archive all will file them." }
        else { "Not archiving yet — $system is using the processing tree. Press again when it finishes." }
}
