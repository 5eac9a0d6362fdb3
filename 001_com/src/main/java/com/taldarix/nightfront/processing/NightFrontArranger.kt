/*
 * Carries out planned changes to a projects tree: it moves, renames, creates and restores project
 * folders, renames panel folders and adopts a managed layout, and it keeps each root's processing
 * index in step with every move. The public suspend entry points refuse at once while treeLock is
 * busy; otherwise they do all their work inside treeLock.run. Each single change goes through
 * moveOutcome and becomes a FolderOutcome, so an exception in one change does not stop the others.
 * Folder moves meet in relocateProject. It makes every refusal before touching disk, then moves
 * the folder, re-plans over a fresh read and writes the index, and moves the folder back when that
 * write fails. Every read, write and move of the index or of folders goes through indexStore,
 * which a caller can replace.
 */
package com.taldarix.nightfront.processing

import java.nio.file.AccessDeniedException
import java.nio.file.DirectoryNotEmptyException
import java.nio.file.FileAlreadyExistsException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.util.UUID
import kotlinx.coroutines.withContext

/**
 * Moves project folders between the status folders of a projects tree and keeps each root's
 * nightfront-processing.json in step with the moves. Every run holds [treeLock] while it works.
 */
class NightFrontArranger(
    private val treeLock: OperationGuard,
    private val confirmMove: (operation: String, project: ProjectFolder) -> String?,
    private val indexStore: IndexStore = IndexStore.Default,
) {
    /**
     * Carries out the deletions, restores, layout changes and panel renames of one run, in that order.
     * Refuses as a whole while another run holds the projects tree.
     */
    suspend fun arrange(
        entries: List<FrameProcessor.Entry>,
        request: ArrangePlanner.Request,
        cachedIndexes: Map<Path, String>,
        carriedReports: List<FrameProcessor.Deletion>,
        committedReports: List<ReportSection>,
        renames: List<FrameProcessor.Restore>,
    ): LayoutRun {
        // The busy check comes first, so a refused run returns a LayoutRun that has only notRun
        // set and no outcomes or settled lists; the caller then treats nothing as done.
        treeBusyNotice()?.let { return LayoutRun(it) }
        // The label passed here is the one other runs may see through owner() while this run holds
        // the guard.
        return treeLock.run("arranging project folders") {
            // planLayout and everything it calls are ordinary blocking functions, so the whole run
            // executes as one call inside this coroutine context.
            withContext(kotlinx.coroutines.aa.d()) {
                planLayout(entries, request, cachedIndexes, carriedReports, committedReports, renames)
            }
        }
    }

    /**
     * Returns null when the guard is free. Otherwise it returns the refusal text, naming the
     * owner, or "another run" when owner() gives null.
     */
    private fun treeBusyNotice(): String? =
        if (!treeLock.isBusy()) {
            null
        } else {
            val busy = treeLock.owner() ?: "another run"
            "Project folders were not arranged: $busy is using the projects tree. " +
                "NightFront arranges them on the next load or save."
        }

    /**
     * The plan is checked again after each phase that changed something, since that phase may have
     * changed what the next one may do.
     */
    private fun planLayout(
        entries: List<FrameProcessor.Entry>,
        request: ArrangePlanner.Request,
        cachedIndexes: Map<Path, String>,
        carriedReports: List<FrameProcessor.Deletion>,
        committedReports: List<ReportSection>,
        renames: List<FrameProcessor.Restore>,
    ): LayoutRun {
        // ready is a var because the plan is re-checked after each phase that produced outcomes;
        // every later phase uses the plan from the latest Ready check. A Blocked check at this
        // point returns before any change is attempted.
        var ready =
            when (val check = ArrangePlanner.check(request, indexStore::read)) {
                is ArrangePlanner.Check.Blocked -> return LayoutRun(notArranged(check))
                is ArrangePlanner.Check.Ready -> check
            }

        // Each deletion change becomes an outcome under the first plan. The cast in the filter
        // below relies on deletionChanges yielding only CarriedDeletion changes.
        val deletionOutcomes =
            FrameProcessor.deletionChanges(carriedReports, entries, ready.plan).map { moveOutcome(it, ready.plan) }
        // A deletion is settled once every change made for it is done.
        val settledDeletions =
            carriedReports.filter { deletion ->
                deletionOutcomes
                    .filter { (it.change as FolderChanges.CarriedDeletion).deletion == deletion }
                    .all { it is FolderOutcome.Done }
            }
        // The re-check runs whenever a deletion change was attempted, even when all of them were
        // refused. A Blocked result still returns the deletion outcomes and the settled deletions,
        // so the caller learns what already moved.
        if (deletionOutcomes.isNotEmpty()) {
            ready =
                when (val check = ArrangePlanner.check(request, indexStore::read)) {
                    is ArrangePlanner.Check.Blocked ->
                        return LayoutRun(notArranged(check), deletionOutcomes, settledDeletions = settledDeletions)
                    is ArrangePlanner.Check.Ready -> check
                }
        }

        // restorePlan splits the restores into those that need no change (settled), the changes to
        // run, and notes that travel to every later LayoutRun.
        val restorePlan = FrameProcessor.restorePlan(renames, entries, ready.plan)
        val restoreOutcomes = restorePlan.changes.map { moveOutcome(it, ready.plan) }
        // A restore is settled when its plan needed no change or when its change ended Done. The
        // cast relies on every restore change being a CarriedRestore.
        val settledRestores =
            restorePlan.settled +
                restoreOutcomes
                    .filter { it is FolderOutcome.Done }
                    .map { (it.change as FolderChanges.CarriedRestore).restore }
        val restoreNotes = restorePlan.notes
        // earlierOutcomes gathers what has already happened on disk, so every early return from
        // here on still reports it.
        val earlierOutcomes = deletionOutcomes + restoreOutcomes
        if (restoreOutcomes.isNotEmpty()) {
            ready =
                when (val check = ArrangePlanner.check(request, indexStore::read)) {
                    is ArrangePlanner.Check.Blocked ->
                        return LayoutRun(
                            notArranged(check),
                            earlierOutcomes,
                            settledDeletions = settledDeletions,
                            settledRestores = settledRestores,
                            notes = restoreNotes,
                        )
                    is ArrangePlanner.Check.Ready -> check
                }
        }

        // layoutChanges mixes changes to run with reports. Only the Change items are carried out;
        // the Report items go to the caller unchanged.
        val changes = FrameProcessor.layoutChanges(entries, ready.plan, cachedIndexes)
        val changeOutcomes = changes.filterIsInstance<FolderChanges.Change>().map { moveOutcome(it, ready.plan) }
        val reports = changes.filterIsInstance<FolderChanges.Report>()

        // The panel-rename phase always takes a fresh check, even when no earlier phase changed
        // anything, and it uses check.plan rather than ready.plan. When this phase is skipped,
        // settledRenames stays empty.
        if (committedReports.isNotEmpty() && ready.plan.allowsRenames) {
            when (val check = ArrangePlanner.check(request, indexStore::read)) {
                is ArrangePlanner.Check.Blocked ->
                    return LayoutRun(
                        notArranged(check),
                        earlierOutcomes + changeOutcomes,
                        reports,
                        settledDeletions,
                        settledRestores = settledRestores,
                        notes = restoreNotes,
                    )
                is ArrangePlanner.Check.Ready -> {
                    // PanelRenames.plan likewise splits the committed reports into settled keys
                    // and changes; each change is keyed like the report it came from.
                    val renamePlan = PanelRenames.plan(committedReports, entries, check.plan)
                    val renameOutcomes = renamePlan.changes.map { moveOutcome(it, check.plan) }
                    // These are the keys of rename changes that were refused or failed.
                    val unfinished =
                        renameOutcomes.filter { it !is FolderOutcome.Done }.mapTo(HashSet()) { it.change.key }
                    // A rename is settled when it needed no change, or when its change went through.
                    val settledRenames =
                        committedReports.filter { rename ->
                            rename.key in renamePlan.settled ||
                                (rename.key !in unfinished && renamePlan.changes.any { it.key == rename.key })
                        }
                    return LayoutRun(
                        outcomes = earlierOutcomes + changeOutcomes + renameOutcomes,
                        reports = reports,
                        settledDeletions = settledDeletions,
                        settledRenames = settledRenames,
                        settledRestores = settledRestores,
                        notes = restoreNotes,
                    )
                }
            }
        }
        // This return covers both a skipped rename phase and a run with nothing to rename.
        return LayoutRun(
            outcomes = earlierOutcomes + changeOutcomes,
            reports = reports,
            settledDeletions = settledDeletions,
            settledRestores = settledRestores,
            notes = restoreNotes,
        )
    }

    /**
     * Prefixes the planner's reason, which is used as given.
     */
    private fun notArranged(check: ArrangePlanner.Check.Blocked): String =
        "Project folders were not arranged: ${check.reason}"

    // Every exception becomes an outcome, so one failing change does not cost the others.
    @Suppress("TooGenericExceptionCaught")
    private fun moveOutcome(
        move: FolderChanges.Change,
        target: FrameProcessor.Plan,
    ): FolderOutcome =
        try {
            // Each kind of change ends in one of five workers. Some of them ignore target and use
            // their own project data. Restore and AdoptMove look up their root's committed
            // projects here, while moveToStatus does the same lookup itself.
            when (move) {
                is FolderChanges.CreateFolder ->
                    createFolder(move, move.root, move.status, move.name, move.link)
                is FolderChanges.StatusMove ->
                    moveToStatus(move, move.project, move.status, move.project.name, move.link, target)
                is FolderChanges.MoveAndRename ->
                    moveToStatus(move, move.project, move.status, move.newName, move.link, target)
                is FolderChanges.LinkChange ->
                    if (move.status == null) {
                        // A LinkChange without a status leaves the folder where it is and rewrites
                        // only the recorded link. The current link passed to the lambda is
                        // ignored.
                        relinkOnly(move, move.project) { move.link }
                    } else {
                        moveToStatus(move, move.project, move.status, move.project.name, move.link, target)
                    }
                is FolderChanges.Relink ->
                    relinkOnly(move, move.project) { move.link }
                is FolderChanges.CarriedDeletion ->
                    when (val status = move.status) {
                        // A carried deletion with no status only relinks; with a status it moves
                        // and takes the deletion's new name.
                        null -> relinkOnly(move, move.project) { move.link }
                        else -> moveToStatus(move, move.project, status, move.newName, move.link, target)
                    }
                is FolderChanges.CarriedRestore ->
                    moveToStatus(move, move.project, move.status, move.project.name, move.link, target)
                is FolderChanges.Restore -> {
                    // The committed projects are those of the plan root whose normalized path
                    // equals the project's root. The list is empty when no root matches.
                    val committed =
                        (listOf(target.primary) + target.others)
                            .firstOrNull { it.root.path.normalize() == move.project.root.path.normalize() }
                            ?.projects ?: emptyList()
                    relinkProject(move, committed)
                }
                is FolderChanges.PanelRename ->
                    completeProject(move)
                is FolderChanges.AdoptMove -> {
                    val committed =
                        (listOf(target.primary) + target.others)
                            .firstOrNull { it.root.path.normalize() == move.project.root.path.normalize() }
                            ?.projects ?: emptyList()
                    relinkOrLink(move, committed)
                }
            }
        } catch (e: Exception) {
            // A null exception message falls back to the class name, so the reason is never blank.
            val detail = e.message ?: e.javaClass.simpleName
            FolderOutcome.Failed(move, "Unexpected error: $detail.")
        }

    /**
     * Restores a project folder into [destinationPath] under its own name.
     */
    suspend fun restore(
        project: ProjectFolder,
        destinationPath: Path,
    ): FolderOutcome {
        // The Restore change is built first, so even a busy refusal carries a change that
        // FolderOutcome can describe.
        val change = FolderChanges.Restore(project, destinationPath)
        if (treeLock.isBusy()) {
            val busy = treeLock.owner() ?: "another run"
            return FolderOutcome.Refused(change, "$busy is using the projects tree. Restore it again when that finishes.")
        }
        return treeLock.run("arranging project folders") {
            withContext(kotlinx.coroutines.aa.d()) {
                // An empty committed list is harmless here, because relinkProject keeps the
                // folder's own name. planWithIndex reads committed only when renaming, so only the
                // master root moves in the index.
                relinkProject(change, emptyList())
            }
        }
    }

    /**
     * Restores differ from status moves in three ways: names are always checked, the user is never
     * asked, and a null link leaves the project's recorded link as it is.
     */
    private fun relinkProject(
        move: FolderChanges.Restore,
        committed: List<ProjectFolder>,
    ): FolderOutcome =
        relocateProject(
            move,
            target = move.project,
            destinationPath = move.destination,
            newFolderName = move.project.name,
            link = null,
            committed = committed,
            checkNames = true,
            confirm = false,
        )

    /**
     * Changes only the link recorded for a project; its folder stays where it is.
     */
    private fun relinkOnly(
        move: FolderChanges.Change,
        project: ProjectFolder,
        pickLink: (ProjectLink?) -> ProjectLink?,
    ): FolderOutcome {
        // The folder must still exist and carry its listed id before its link is touched.
        busyNotice(project)?.let { return FolderOutcome.Refused(move, it) }
        // An index that could not be read refuses the change rather than writing over it.
        val read = indexStore.read(project.root)
        read.error?.let { return FolderOutcome.Refused(move, unreadableIndexReason(project.root, it)) }
        // retargetEntry returns the same index when the chosen link is null or already recorded,
        // and that equal index is what the next check looks for.
        val linked =
            retargetEntry(
                read.index,
                project.indexKey,
                project.projectId,
                project.name,
                pickLink(read.index.primaryFor[project.indexKey]),
            )
        // An unchanged index counts as Done without a write, so re-running a relink costs nothing.
        if (linked == read.index) {
            return FolderOutcome.Done(move)
        }
        // write returns null on success and an error text otherwise.
        indexStore.write(project.root, linked)?.let {
            return FolderOutcome.Failed(move, "${project.root.name}'s index could not be written ($it).")
        }
        return FolderOutcome.Done(move)
    }

    private fun moveToStatus(
        move: FolderChanges.Change,
        project: ProjectFolder,
        status: LinkState,
        newFolderName: String,
        link: ProjectLink?,
        plan: FrameProcessor.Plan,
    ): FolderOutcome {
        val root = project.root
        // The committed projects of the project's own root are used later to decide whether a
        // renamed project's records are re-keyed by id.
        val committed =
            (listOf(plan.primary) + plan.others)
                .firstOrNull { it.root.path.normalize() == root.path.normalize() }
                ?.projects ?: emptyList()
        // An existing status folder found under the root wins; otherwise the path is
        // root/status.folderName, which relocateProject creates.
        val destinationPath = StatusFolders.find(root.path, status) ?: root.path.resolve(status.folderName)
        // Moves into UNLINKED skip the name-collision check, and carried restores skip the user's
        // confirmation; every other status move does both.
        return relocateProject(
            move,
            target = project,
            destinationPath = destinationPath,
            newFolderName = newFolderName,
            link = link,
            committed = committed,
            checkNames = status != LinkState.UNLINKED,
            confirm = move !is FolderChanges.CarriedRestore,
        )
    }

    /**
     * Moves one project folder into [destinationPath] as [newFolderName]. Every refusal comes before the
     * folder moves; the move is reported done only after the index has been rewritten to match, and the
     * folder is moved back when that write fails.
     */
    private fun relocateProject(
        move: FolderChanges.Change,
        target: ProjectFolder,
        destinationPath: Path,
        newFolderName: String,
        link: ProjectLink?,
        committed: List<ProjectFolder>,
        checkNames: Boolean,
        confirm: Boolean,
    ): FolderOutcome {
        val root = target.root
        // renaming decides whether records and blink verdicts must follow a new name; a plain move
        // keeps them under the same key.
        val renaming = newFolderName != target.name
        // This label, such as "Moving Orion" or "Renaming Orion", is handed to both the remote-job
        // check and confirmMove.
        val operation = "${if (renaming) "Renaming " else "Moving "}${target.name}"
        // The refusals run in order: folder gone or id lost, remote job, user declined, unreadable
        // index, frames in flight, name collision, destination taken. All of them come before
        // anything on disk changes.
        busyNotice(target)?.let { return FolderOutcome.Refused(move, it) }
        RemoteJobMarker.blockingReason(operation, target.folder, root.path)?.let {
            return FolderOutcome.Refused(move, it)
        }
        if (confirm) {
            // confirmMove returns null to go ahead; any text it returns becomes the refusal
            // reason.
            confirmMove(operation, target)?.let { return FolderOutcome.Refused(move, it) }
        }
        val read = indexStore.read(root)
        read.error?.let { return FolderOutcome.Refused(move, unreadableIndexReason(root, it)) }
        // The folder names are taken from the same read that the first planning pass uses.
        val names = ArrangePlanner.folderNames(root, read.index)
        missingReason(target, read.index)?.let { return FolderOutcome.Refused(move, it) }

        if (checkNames) {
            NameCollisions.check(newFolderName, names, target.folder)?.let {
                return FolderOutcome.Refused(move, asSentence(it))
            }
        }
        // The destination must not exist at all. NOFOLLOW_LINKS makes even a dangling symbolic
        // link there count as taken.
        val destination = destinationPath.resolve(newFolderName)
        if (Files.exists(destination, LinkOption.NOFOLLOW_LINKS)) {
            return FolderOutcome.Refused(move, "$destination already exists, and NightFront never moves a folder onto another.")
        }

        // The old and new folders are expressed relative to the root, in the form moveMasterRoot
        // expects for master annotations.
        val oldRoot = relativeIndexPath(root.path, target.folder)
        val newRoot = relativeIndexPath(root.path, destination)
        // The planning is a closure, so the same rules run twice: once as a dry run before the
        // move and again over the reread afterwards.
        val plan = { index: ProcessingIndex ->
            planWithIndex(index, target, newFolderName, renaming, oldRoot, newRoot, link, committed)
        }

        // A dry-run refusal returns before any directory is created or any folder is moved.
        when (val decision = plan(read.index)) {
            is IndexDecision.Refuse -> return FolderOutcome.Refused(move, decision.reason)
            is IndexDecision.Write -> Unit
        }

        // The status folder is created on demand. A failure here leaves everything as it was,
        // which the message states.
        try {
            Files.createDirectories(destinationPath)
        } catch (e: Exception) {
            val detail = e.message ?: e.javaClass.simpleName
            return FolderOutcome.Failed(
                move,
                "$destinationPath could not be created ($detail). Nothing was moved.",
            )
        }
        try {
            // With the default store this is Files.move without options, so it throws if the
            // destination appeared since the check; no folder is overwritten.
            indexStore.move(target.folder, destination)
        } catch (e: Exception) {
            return FolderOutcome.Failed(move, moveFailureMessage(target, e))
        }

        // The plan is made again over a fresh read, since the index may have changed while the folder moved.
        val reread = indexStore.read(root)
        // writeError is null only when the reread succeeded, the plan still allowed the move and
        // the write went through; any other case names why.
        val writeError =
            reread.error?.let { unreadableIndexReason(root, it) } ?: when (val decision = plan(reread.index)) {
                is IndexDecision.Refuse -> decision.reason
                is IndexDecision.Write ->
                    indexStore.write(root, decision.index)?.let { "${root.name}'s index could not be written ($it)." }
            }
        // On any error after the move, moveFailure tries to move the folder back and reports
        // whether it succeeded.
        if (writeError != null) return FolderOutcome.Failed(move, moveFailure(target.folder, destination, writeError))

        // Blink verdicts are carried only after the move and the index write both succeeded. They
        // are carried from the first read's index, and a failure to carry them only adds a note;
        // the move is still Done.
        val carryNote = carryBlinkVerdicts(target, newFolderName, renaming, read.index, committed)
        return FolderOutcome.Done(move, carryNote)
    }

    private fun planWithIndex(
        index: ProcessingIndex,
        target: ProjectFolder,
        newFolderName: String,
        renaming: Boolean,
        oldRoot: String,
        newRoot: String,
        link: ProjectLink?,
        committed: List<ProjectFolder>,
    ): IndexDecision {
        // Master annotations filed under the old folder's relative path are moved to the new path.
        // A conflict means the new path already holds entries, and merging them would drop one
        // set.
        val merged = index.moveMasterRoot(oldRoot, newRoot)
        if (merged.conflicts.isNotEmpty()) {
            return IndexDecision.Refuse(
                "${target.root.name}'s index already holds master annotations for " +
                    "${merged.conflicts.joinToString(", ") { "\"$it\"" }} — where " +
                    "this folder's own would go — so moving it would lose one or the other. " +
                    "Remove those entries from nightfront-processing.json, then save again.",
            )
        }
        var planned = merged.index
        val projectId = target.projectId
        // Example: a project "M42" with no id, renamed to "M42 wide". The move is refused if any
        // record is already keyed "M42 wide"; otherwise every "M42" record is renamed to it.
        if (projectId == null && renaming) {
            // Without a project id its records are filed under its name, so they follow the new name.
            if (planned.allProjectKeys.contains(newFolderName)) {
                return IndexDecision.Refuse(
                    "${target.root.name}'s index already holds records under \"$newFolderName\", and ${target.name} " +
                        "has no project id, so its own records could not follow it there.",
                )
            }
            planned = planned.renameRecords(target.name, newFolderName)
        } else if (projectId != null && renaming) {
            val listed = ProjectIdentity.Resolver(committed, emptyMap()).find(target.name)
            if (listed?.folder?.normalize() == target.folder.normalize()) {
                planned = planned.keyRecordsById(target.name, projectId)
            }
        }
        // The link is filed under the new name when the name-keyed records were just renamed;
        // otherwise it goes under the project's existing index key.
        val identity = if (projectId == null && renaming) newFolderName else target.indexKey
        // projectId becomes previous, so with a link the index also records that the id now stands
        // for newFolderName; with no id no name mapping is added.
        return IndexDecision.Write(retargetEntry(planned, identity, projectId, newFolderName, link))
    }

    /**
     * The project's unfinished blink verdicts follow it to its new name.
     */
    private fun carryBlinkVerdicts(
        target: ProjectFolder,
        destinationName: String,
        renaming: Boolean,
        index: ProcessingIndex,
        committed: List<ProjectFolder>,
    ): String? {
        // A plain move keeps the project's name, so its verdicts stay valid untouched.
        if (!renaming) return null
        // Any exception while loading, rekeying or saving becomes a note rather than a failure of
        // the move itself.
        return runCatching {
            val file = BlinkDrafts.load(target.root, index)
            val identity = target.projectId
            val kept =
                if (identity == null) {
                    // Without an id, verdicts keyed by the old name are renamed to the new one.
                    file.renameProject(target.name, destinationName)
                } else {
                    // With an id, sentenceFor chooses the id for each verdict that names the old
                    // name, but only when the committed project of that name is this folder.
                    val listed = ProjectIdentity.Resolver(committed, emptyMap()).find(target.name)
                    file.rekey { sentenceFor(identity, target, listed, it) }
                }
            // An unchanged file is not saved and gives no note.
            if (kept == file) {
                null
            } else {
                // save returns an error text on failure, which becomes the note; null means the
                // verdicts were carried silently.
                BlinkDrafts.save(target.root, index, kept)?.let {
                    "(Its unfinished blink verdicts on this machine could not be carried: $it.)"
                }
            }
        }.getOrElse {
            "(Its unfinished blink verdicts on this machine could not be carried: ${it.message}.)"
        }
    }

    /**
     * Moves the folder back after its index could not be written, so the index does not name a place
     * the folder is not.
     */
    private fun moveFailure(
        original: Path,
        destination: Path,
        writeError: String,
    ): String =
        try {
            // The folder is moved back from destination to original. Whether this succeeds decides
            // between a "nothing changed" message and a warning that asks for a manual move.
            indexStore.move(destination, original)
            "${asSentence(writeError)} The folder was moved back, so nothing changed."
        } catch (e: Exception) {
            "⚠ ${asSentence(writeError)} The folder is now at $destination and could " +
                "NOT be moved back to $original (${e.message ?: e.javaClass.simpleName}) — " +
                "move it back by hand, then save again."
        }

    /**
     * Renames a project's panels: records the new names in the index first, then moves the panel folders
     * and the stacked masters.
     */
    private fun completeProject(move: FolderChanges.PanelRename): FolderOutcome {
        val project = move.project
        val root = project.root

        // Unlike a folder move, a panel rename always asks confirmMove and has no name-collision
        // check.
        val label = "Renaming ${project.name}'s panel folders"
        busyNotice(project)?.let { return FolderOutcome.Refused(move, it) }
        RemoteJobMarker.blockingReason(label, project.folder, root.path)?.let { return FolderOutcome.Refused(move, it) }
        confirmMove(label, project)?.let { return FolderOutcome.Refused(move, it) }
        val read = indexStore.read(root)
        read.error?.let { return FolderOutcome.Refused(move, unreadableIndexReason(root, it)) }
        missingReason(project, read.index)?.let { return FolderOutcome.Refused(move, it) }

        // The project's records are looked up by its index key, which may be an id rather than its
        // folder name.
        val name = project.indexKey
        val current = read.index
        // Object names are always replaced for this key; a project with no names yet starts from
        // an empty ProjectObjectNames.
        val objectNames =
            current.objectNames +
                (name to PanelRenames.renamedNames(current.objectNames[name] ?: ProjectObjectNames(), move.renames))
        // Stacked-light records are rewritten only when the project has some; otherwise the map is
        // kept as it is.
        val stackedLights =
            current.stackedLights[name]?.let {
                current.stackedLights + (name to PanelRenames.renamedLights(it, move.renames))
            } ?: current.stackedLights
        val index = current.copy(stackedLights = stackedLights, objectNames = objectNames)
        // The rulings are written before any file moves, so a failed write leaves the folders
        // untouched.
        if (index != read.index) {
            indexStore.write(root, index)?.let {
                return FolderOutcome.Failed(
                    move,
                    "${root.name}'s index could not be written ($it), so no ruling was " +
                        "recorded and nothing was moved.",
                )
            }
        }

        val failures = mutableListOf<String>()

        // Panel folders under the organized and sorted folders are moved according to the renames'
        // folder map.
        val panelPlan =
            PanelFolderMover.plan(
                PanelFolderMover.Request(
                    organizedDir(project, index.outputSubfolder),
                    sortedDir(project, index.sortedSubfolder),
                    PanelRenames.folderMap(move.renames),
                    move.context,
                ),
            )!! as PanelFolderMover.Plan.Ready
        // Every skipped panel folder, failed move and folder still left behind is counted as a
        // failure but does not stop the remaining steps.
        failures += panelPlan.skipped.map { "${it.folder}: ${it.reason}" }
        val panelRun = PanelFolderMover.run(panelPlan)
        failures += panelRun.failures
        failures += panelRun.leftOver.map { "$it is still there" }

        // The stacked masters are moved the same way, from the stacked folder named in the freshly
        // written index.
        val stackPlan = StackedMasterMover.plan(stackedDir(project, index.stackedSubfolder), move.renames, move.context)
        failures += stackPlan.skipped.map { "${it.master.name}: ${it.reason}" }
        val stackRun = StackedMasterMover.run(stackPlan)
        failures += stackRun.failures
        failures += stackRun.leftOver.map { "$it is still there" }

        // stackedMoved counts masters that ended in their new place; it is lowered below when some
        // are moved back.
        var stackedMoved = stackRun.moved.size
        // The index is read again here because the stacked-light records must be updated after the
        // masters actually moved.
        if (stackRun.moved.isNotEmpty()) {
            // The stacked-light records must name the masters' new folder.
            val reread = indexStore.read(root)
            // recordError stays null when the project has no stacked-light records, when they
            // already match, or when the write succeeds.
            val recordError =
                reread.error?.let { unreadableIndexReason(root, it) }
                    ?: reread.index.stackedLights[name]?.let { lights ->
                        val updated =
                            reread.index.copy(
                                stackedLights =
                                    reread.index.stackedLights +
                                        (name to PanelRenames.movedLights(lights, project.folder, stackRun.moved)),
                            )
                        if (updated == reread.index) {
                            null
                        } else {
                            indexStore.write(root, updated)?.let { "${root.name}'s index could not be written ($it)." }
                        }
                    }
            if (recordError != null) {
                // Without the record the masters go back to where the index still looks for them.
                val stuck =
                    stackRun.moved.entries.filter { (original, current) ->
                        runCatching { moveFile(current, original) }.isFailure
                    }
                // Only the stuck masters still count as moved. For example, with 4 moved and 1
                // stuck, the total uses 1 rather than 4.
                stackedMoved = stuck.size
                failures +=
                    if (stuck.isEmpty()) {
                        "${asSentence(recordError)} The stacked masters were moved back, so their records still name them."
                    } else {
                        "⚠ ${asSentence(recordError)} ${stuck.size} stacked file(s) could NOT be moved back and " +
                            "their records name the old folder: " +
                            stuck.take(5).joinToString(", ") { it.value.toString() }
                    }
            }
        }

        // The total combines moved panel files with stacked masters that stayed in their new
        // place.
        val moved = panelRun.moved + stackedMoved
        // A rename with nothing to move is still Done, with a note saying that frames named for
        // old panels are filed under the new ones.
        if (failures.isEmpty()) {
            return FolderOutcome.Done(
                move,
                if (moved > 0) {
                    "($moved file(s) moved.)"
                } else {
                    "(No panel folders to move; frames still named for the old panels are filed under the new ones.)"
                },
            )
        }
        // At most six failures are listed. For example, with eight failures the first six are
        // joined with "; " and followed by "; …".
        return FolderOutcome.Failed(
            move,
            "The rulings are recorded and $moved file(s) moved, but " +
                failures.take(6).joinToString("; ") +
                (if (failures.size > 6) "; …" else "") +
                ". What moved stays moved",
        )
    }

    /**
     * Creates a new project folder in its status folder and marks it with a fresh project id.
     */
    private fun createFolder(
        move: FolderChanges.Change,
        root: ProcessingRoot,
        state: LinkState,
        name: String,
        assigned: ProjectLink?,
    ): FolderOutcome {
        val label = "Creating $name"
        // No folder exists yet, so only the root is checked for a remote job.
        RemoteJobMarker.blockingReason(label, null, root.path)?.let { return FolderOutcome.Refused(move, it) }

        // New folders are refused while an import still has files in the root's intake folder.
        if (FolderContents.hasFiles(intakeFolder(root))) {
            return FolderOutcome.Refused(move, unfinishedFrameReasonRoot(root))
        }
        val read = indexStore.read(root)
        read.error?.let { return FolderOutcome.Refused(move, unreadableIndexReason(root, it)) }
        val names = ArrangePlanner.folderNames(root, read.index)
        // Here the check gets only the name, since no existing folder of the project is involved.
        NameCollisions.check(name, names)?.let { return FolderOutcome.Refused(move, asSentence(it)) }

        // The home folder follows the index's recorded folder layout and the requested link state.
        val home = StatusFolders.home(root, read.index.folderLayout, state)
        val folder = home.resolve(name)
        // createDirectory, unlike createDirectories, throws FileAlreadyExistsException when the
        // folder exists, so an existing folder is never taken over.
        try {
            Files.createDirectories(home)
            Files.createDirectory(folder)
        } catch (e: FileAlreadyExistsException) {
            return FolderOutcome.Refused(move, "$folder already exists, so NightFront did not create another.")
        } catch (e: Exception) {
            val detail = e.message ?: e.javaClass.simpleName
            return FolderOutcome.Failed(move, "$folder could not be created ($detail).")
        }

        // An already marked folder keeps its own id; a folder that cannot be marked is keyed by its name.
        val id = UUID.randomUUID().toString()
        var caution: String? = null
        // adopted is the key the records are filed under: the new id, the id of a marker already
        // in the folder, or the folder name when no id can be read or written.
        val adopted =
            when (val marked = ProjectIdentity.write(folder, ProjectIdentity.Marker(id, name))) {
                ProjectIdentity.WriteResult.Written ->
                    id
                ProjectIdentity.WriteResult.AlreadyMarked ->
                    (ProjectIdentity.read(folder) as? ProjectIdentity.ReadResult.Found)
                        ?.marker
                        ?.id
                        ?: name
                is ProjectIdentity.WriteResult.Failed -> {
                    caution =
                        "(It could not be given a project id (${marked.reason}), so its records are filed " +
                            "under its name until a Rescan can.)"
                    name
                }
            }

        // The index is read again after the folder was made, so the write is based on its current
        // contents.
        val reread = indexStore.read(root)
        val writeError =
            reread.error?.let { unreadableIndexReason(root, it) }
                ?: if (adopted == name && reread.index.allProjectKeys.contains(name)) {
                    "${root.name}'s index already holds records under \"$name\", " +
                        "and the new folder has no project id to keep them apart."
                } else {
                    // The index is written whether or not a link was assigned. With an id,
                    // previous equals adopted, so the id is recorded as standing for the folder's
                    // name when a link is given.
                    indexStore
                        .write(
                            root,
                            retargetEntry(
                                reread.index,
                                identity = adopted,
                                previous = adopted.takeIf { it != name },
                                destinationName = name,
                                assigned = assigned,
                            ),
                        )?.let { "${root.name}'s index could not be written ($it)." }
                }
        if (writeError != null) {
            // The folder is removed again, so no folder is left without its records.
            val removed =
                try {
                    // The marker is removed first, because Files.delete only removes an empty
                    // directory; anything else in the folder makes the removal fail and be
                    // reported.
                    Files.deleteIfExists(ProjectIdentity.markerFile(folder))
                    Files.delete(folder)
                    true
                } catch (_: Throwable) {
                    false
                }
            return FolderOutcome.Failed(
                move,
                "${asSentence(writeError)} " +
                    if (removed) "The new folder was removed again." else "⚠ The new folder $folder could not be removed again.",
            )
        }
        return FolderOutcome.Done(move, caution)
    }

    /**
     * Moves a project into the status folder its placement names, or into Completed when it names none.
     * Only a move into a status folder checks names, renames records and asks for confirmation.
     */
    private fun relinkOrLink(
        move: FolderChanges.AdoptMove,
        committed: List<ProjectFolder>,
    ): FolderOutcome {
        // The destination is the placement's status folder, or Completed when the placement has no
        // status. An existing folder is used before a new one under the root.
        val root = move.project.root
        val status = move.placement.status
        val destinationPath =
            if (status != null) {
                StatusFolders.find(root.path, status) ?: root.path.resolve(status.folderName)
            } else {
                StatusFolders.findNamed(root.path, "Completed") ?: root.path.resolve("Completed")
            }
        // Moves into Completed without a status keep the name check and the confirmation off.
        return relocateProject(
            move,
            target = move.project,
            destinationPath = destinationPath,
            newFolderName = move.folderName,
            link = move.link,
            committed = committed,
            checkNames = status != null,
            confirm = status != null,
        )
    }

    /**
     * Moves a root's projects into the managed layout the user previewed. Nothing moves when the root
     * changed since the preview was shown.
     */
    suspend fun adoptLayout(
        preview: ManagedFolders.Preview,
        planned: Set<Path>,
        projects: List<FrameProcessor.Entry>,
        loadedRoots: List<ProcessingRoot>,
        cachedIndexes: Map<Path, String>,
    ): AdoptRun {
        // As in arrange, a busy guard refuses before any checks run, and nothing is moved.
        if (treeLock.isBusy()) {
            val busy = treeLock.owner() ?: "another run"
            return AdoptRun(
                "Nothing was moved: $busy is using the projects tree. " +
                    "Adopt the layout once it finishes.",
            )
        }
        return treeLock.run("arranging project folders") {
            withContext(kotlinx.coroutines.aa.d()) {
                adoptLayoutNow(preview, planned, projects, loadedRoots, cachedIndexes)
            }
        }
    }

    private fun adoptLayoutNow(
        preview: ManagedFolders.Preview,
        planned: Set<Path>,
        projects: List<FrameProcessor.Entry>,
        loadedRoots: List<ProcessingRoot>,
        cachedIndexes: Map<Path, String>,
    ): AdoptRun {
        val root = preview.root

        // The root is checked again against its current index, because it may have changed since
        // the preview.
        val now =
            when (val fresh = ManagedFolders.check(root, loadedRoots, indexStore::read)) {
                is ManagedFolders.Gate.Blocked ->
                    return AdoptRun("Nothing was moved: ${asSentence(fresh.reason)}")
                is ManagedFolders.Gate.Ready -> fresh
            }
        // Data-class equality compares the whole preview, so any difference, such as a new, moved
        // or renamed project, aborts with nothing moved.
        val recomputed = ManagedFolders.preview(now.plan, projects, cachedIndexes)
        if (recomputed != preview) {
            return AdoptRun(
                "Nothing was moved: ${root.name} changed since the preview was shown. " +
                    "Open Adopt managed layout… again to review it.",
            )
        }

        // Every blocker is checked for all entries before the first folder moves.
        findAdoptionBlocker(recomputed, now.index)?.let {
            return AdoptRun("Nothing was moved: ${asSentence(it)}")
        }
        // The primary plan root's projects serve as the committed list for every move.
        val machineNames = now.plan.primary.projects
        val outcomes =
            recomputed.toMove.map { entry ->
                // The suggested name is kept only for folders the user chose it for.
                val linked =
                    entry.suggestion != null &&
                        entry.suggestion.existing == null &&
                        entry.project.folder.normalize() in planned
                val identity = if (linked) entry.suggestion!!.name else entry.project.name
                val linking =
                    FolderChanges.AdoptMove(
                        entry.label,
                        entry.summary,
                        entry.project,
                        entry.placement,
                        identity,
                        if (linked) entry.suggestedLink else entry.link,
                    )
                // Each move is wrapped on its own, so an exception in one entry still lets the
                // rest run.
                @Suppress("TooGenericExceptionCaught")
                try {
                    relinkOrLink(linking, machineNames)
                } catch (e: Exception) {
                    val detail = e.message ?: e.javaClass.simpleName
                    FolderOutcome.Failed(linking, "Unexpected error: $detail.")
                }
            }
        // Example: two moves refused or failed and one entry kept back with a reason give failed =
        // 3. The layout is then not recorded, and the old folder and status folders are left as
        // they are.
        val left = outcomes.count { it !is FolderOutcome.Done }
        val stillInInbox = recomputed.entries.count { it.reason != null }
        val failed = left + stillInInbox
        if (failed > 0) {
            val notes =
                recomputed.entries
                    .filter { it.reason != null }
                    .map { "Not moved — ${FrameProcessor.label(it.project)}: ${asSentence(it.reason!!)}" }
            return AdoptRun(
                outcomes = outcomes,
                notes =
                    notes +
                        (
                            "${root.name} is not fully in the managed layout yet: $failed " +
                                "folder(s) stayed where they were. "
                        ) +
                        "Adopt managed layout… finishes it once the reason is dealt with.",
            )
        }
        // Finishing runs only when every move was Done and no entry was kept back.
        return adoptLayoutFinish(root, recomputed, outcomes)
    }

    /**
     * Why the adoption may not start now, or null when it may.
     */
    private fun findAdoptionBlocker(
        preview: ManagedFolders.Preview,
        index: ProcessingIndex,
    ): String? {
        val root = preview.root
        // Root-wide remote jobs are checked before per-project ones; the first reason found is
        // returned.
        RemoteJobMarker.rootBlockingReason("Adopting the managed layout", root.path)?.let { return it }
        for (entry in preview.entries) {
            RemoteJobMarker.blockingReason("Adopting the managed layout", entry.project.folder, root.path)?.let {
                return it
            }
        }
        // The user is asked only about entries that go into a status folder. This happens before
        // the inbox checks, so a confirmed adoption can still be refused there.
        for (entry in preview.entries) {
            if (entry.placement.status != null) {
                confirmMove("Adopting the managed layout", entry.project)?.let { return it }
            }
        }
        if (FolderContents.hasFiles(intakeFolder(root))) {
            return unfinishedFrameReasonRoot(root)
        }
        // Example: when projects A and B both have inbox frames, the reason begins "A, B still
        // have frames in …"; a single project gives "has" instead of "have".
        val stranded = preview.entries.filter { FolderContents.hasFiles(inboxDir(it.project, index.inboxSubfolder)) }
        if (stranded.isNotEmpty()) {
            return stranded.joinToString(", ") { it.project.name } +
                " still ${if (stranded.size == 1) "has" else "have"} frames in ${index.inboxSubfolder}\\ " +
                "that have not been organized into ${index.outputSubfolder}\\. " +
                "Organize them first, so nothing is in flight while the folders move."
        }
        return null
    }

    /**
     * Creates the missing status folders, removes the old folder the projects were moved out of, and
     * records the managed layout in the index.
     */
    private fun adoptLayoutFinish(
        root: ProcessingRoot,
        recomputed: ManagedFolders.Preview,
        outcomes: List<FolderOutcome>,
    ): AdoptRun {
        val notes = mutableListOf<String>()
        // Each status folder that StatusFolders.findNamed cannot find is created directly under
        // the root.
        for (status in StatusFolders.names()) {
            if (StatusFolders.findNamed(root.path, status) == null) {
                try {
                    Files.createDirectory(root.path.resolve(status))
                } catch (e: FileAlreadyExistsException) {
                    // A status folder created meanwhile is just as good.
                } catch (e: Exception) {
                    val detail = e.message ?: e.javaClass.simpleName
                    // A failure returns before the old folder or the index is touched, so a later
                    // adoption can try again from here.
                    return AdoptRun(
                        outcomes = outcomes,
                        notes =
                            listOf(
                                "Failed — ${root.name}\\$status could not be created ($detail). " +
                                    "Adopt managed layout… tries again.",
                            ),
                    )
                }
            }
        }
        var removedRook = true
        // Files.delete removes only an empty folder. A folder that still holds files stays, and a
        // note names why.
        recomputed.oldFolder?.let { rook ->
            // Only an empty folder is deleted; anything left in it stays for the user.
            try {
                Files.delete(rook)
            } catch (e: Exception) {
                removedRook = false
                val reason =
                    when (e) {
                        is DirectoryNotEmptyException -> "it still holds files that are not project folders"
                        else -> e.message ?: e.javaClass.simpleName
                    }
                notes +=
                    "${root.name}\\${rook.fileName}\\ was left in place ($reason) — every project in " +
                    "it is now in Completed\\; empty it by hand."
            }
        }
        // The index is read only after the folders are in place. An unreadable index leaves the
        // layout unrecorded rather than overwritten.
        val read = indexStore.read(root)
        read.error?.let { error ->
            return AdoptRun(
                outcomes = outcomes,
                notes =
                    notes +
                        (
                            "Failed — ${asSentence(unreadableIndexReason(root, error))} " +
                                "The folders are in place; Adopt managed layout… records the layout once it can."
                        ),
            )
        }
        val blind = read.index
        // ignoredFolderNames becomes "Completed" when the old folder was removed or there was
        // none; otherwise the previous value is kept.
        val recorded =
            blind.copy(
                ignoredFolderNames = if (removedRook) "Completed" else blind.ignoredFolderNames,
                layoutMode = "managed",
            )
        indexStore.write(root, recorded)?.let {
            return AdoptRun(
                outcomes = outcomes,
                notes =
                    notes +
                        (
                            "Failed — ${root.name}'s index could not be written ($it). " +
                                "The folders are in place; Adopt managed layout… records the layout once it can."
                        ),
            )
        }
        // The success line is placed before any note about an old folder that could not be
        // removed.
        return AdoptRun(
            outcomes = outcomes,
            adopted = true,
            notes =
                listOf(
                    if (recomputed.alreadyManaged) {
                        "${root.name} already had its projects in Active\\, Planned\\ and " +
                            "Completed\\ — the managed layout is now recorded."
                    } else {
                        "Adopted the managed layout in ${root.name}: its projects are now in " +
                            "Active\\, Planned\\ and Completed\\."
                    },
                ) + notes,
        )
    }

    /**
     * Records [assigned] as the project's link and, when it has an id, the name that id stands for.
     * Without a link the index is returned untouched.
     */
    private fun retargetEntry(
        index: ProcessingIndex,
        identity: String,
        previous: String?,
        destinationName: String,
        assigned: ProjectLink?,
    ): ProcessingIndex {
        // Example: with a link L and previous "id-7", primaryFor[identity] becomes L and "id-7" is
        // recorded as standing for destinationName. With a null link, the name mapping is skipped
        // as well.
        if (assigned == null) return index
        val retargeted =
            if (index.primaryFor[identity] == assigned) index else index.copy(primaryFor = index.primaryFor + (identity to assigned))
        return if (previous == null) retargeted else retargeted.withProjectNames(mapOf(previous to destinationName))
    }

    private fun busyNotice(project: ProjectFolder): String? =
        when {
            // A project listed with an id must still carry that id; a folder without one is
            // checked only for existence.
            !Files.isDirectory(project.folder) -> {
                "${FrameProcessor.label(project)} is no longer there."
            }
            project.projectId != null && !ProjectIdentity.carriesId(project) -> {
                "${FrameProcessor.label(project)} no longer carries the project id it was listed with."
            }
            else -> {
                null
            }
        }

    /**
     * A project may only move while no import is running in its root and none of its frames wait in the
     * inbox.
     */
    private fun missingReason(
        project: ProjectFolder,
        index: ProcessingIndex,
    ): String? =
        when {
            // An import in the root blocks every project in it, and is checked before this
            // project's own inbox.
            FolderContents.hasFiles(intakeFolder(project.root)) ->
                unfinishedFrameReasonRoot(project.root)
            FolderContents.hasFiles(inboxDir(project, index.inboxSubfolder)) ->
                "${project.name} still has frames in ${index.inboxSubfolder}\\ that have not " +
                    "been organized into ${index.outputSubfolder}\\. Organize them first, so " +
                    "nothing is in flight when the folder moves."
            else -> null
        }

    private fun unfinishedFrameReasonRoot(root: ProcessingRoot): String =
        "${root.name}'s .intake\\ folder still holds files from an import. " +
            "Finish or discard that import first — a folder moved while one is running " +
            "would be moved out from under it."

    private fun unreadableIndexReason(
        root: ProcessingRoot,
        error: String,
    ): String =
        "${root.name}'s nightfront-processing.json could not be read ($error), and " +
            "NightFront never writes over an index it could not read."

    private fun moveFailureMessage(
        project: ProjectFolder,
        e: Exception,
    ): String {
        val detail = e.message ?: e.javaClass.simpleName
        // The extra hint is added only for AccessDeniedException; other exceptions show their
        // message alone.
        val hint =
            if (e is AccessDeniedException) {
                " A file inside it is probably open in another program " +
                    "(PixInsight, Siril, an image viewer); close it."
            } else {
                ""
            }
        return "${project.name} could not be moved ($detail).$hint Nothing was moved."
    }

    /**
     * notRun is set only when the adoption was refused before any move.
     */
    data class AdoptRun(
        val notRun: String? = null,
        private val outcomes: List<FolderOutcome> = emptyList(),
        val adopted: Boolean = false,
        private val notes: List<String> = emptyList(),
    ) {
        /**
         * Messages come in a fixed order: the refusal, then each outcome's message, with Relink
         * outcomes left out, then the notes.
         */
        fun messages(): List<String> = listOfNotNull(notRun) + outcomes.mapNotNull { it.message } + notes

        /**
         * A recorded layout counts as a change even when no folder moved.
         */
        fun changedAnything(): Boolean = adopted || outcomes.any { it is FolderOutcome.Done }
    }

    /**
     * Reads, writes and moves on behalf of the arranger.
     */
    interface IndexStore {
        /**
         * read gives either an index or an error text; callers check error before they use index.
         */
        fun read(root: ProcessingRoot): IndexRead

        /**
         * Every caller treats a null return as success and a non-null one as the reason the write
         * failed.
         */
        fun write(
            root: ProcessingRoot,
            index: ProcessingIndex,
        ): String?

        fun move(
            from: Path,
            to: Path,
        )

        object Default : IndexStore {
            override fun read(root: ProcessingRoot): IndexRead = ProcessingIndexFile.read(root)

            override fun write(
                root: ProcessingRoot,
                index: ProcessingIndex,
            ): String? = ProcessingIndexFile.write(root, index)

            override fun move(
                from: Path,
                to: Path,
            ) {
                // Without copy options, Files.move throws when the target exists and never
                // replaces it.
                Files.move(from, to)
            }
        }
    }

    data class LayoutRun(
        val notRun: String? = null,
        val outcomes: List<FolderOutcome> = emptyList(),
        val reports: List<FolderChanges.Report> = emptyList(),
        val settledDeletions: List<FrameProcessor.Deletion> = emptyList(),
        val settledRenames: List<ReportSection> = emptyList(),
        val settledRestores: List<FrameProcessor.Restore> = emptyList(),
        private val notes: List<String> = emptyList(),
    ) {
        /**
         * As in AdoptRun, notRun comes first, then outcome messages, then the restore notes.
         */
        fun messages(): List<String> = listOfNotNull(notRun) + outcomes.mapNotNull { it.message } + notes

        /** Whether any outcome changed the projects tree. */
        fun changedTree(): Boolean =
            outcomes.any { outcome ->
                when (val change = outcome.change) {
                    is FolderChanges.CreateFolder, is FolderChanges.StatusMove, is FolderChanges.MoveAndRename ->
                        outcome is FolderOutcome.Done
                    is FolderChanges.LinkChange -> outcome is FolderOutcome.Done && change.status != null
                    is FolderChanges.CarriedDeletion -> outcome is FolderOutcome.Done && change.status != null
                    is FolderChanges.CarriedRestore, is FolderChanges.Restore -> outcome is FolderOutcome.Done
                    is FolderChanges.Relink -> false
                    is FolderChanges.PanelRename -> outcome !is FolderOutcome.Refused
                    is FolderChanges.AdoptMove -> outcome is FolderOutcome.Done
                }
            }
    }

    /**
     * Both planning passes in relocateProject use this result; a Refuse before the move refuses
     * the change, and a Refuse after it fails the change.
     */
    private sealed interface IndexDecision {
        data class Write(val index: ProcessingIndex) : IndexDecision

        data class Refuse(val reason: String) : IndexDecision
    }

    /**
     * Every outcome keeps its change, so callers can map it back to the deletion, restore or
     * rename it came from.
     */
    sealed interface FolderOutcome {
        val change: FolderChanges.Change
        val message: String?

        data class Done(
            override val change: FolderChanges.Change,
            private val note: String? = null,
        ) : FolderOutcome {
            // Relink outcomes never produce a message, whatever their result.
            override val message: String?
                get() = if (change is FolderChanges.Relink) null else change.description + (note?.let { " $it" } ?: "")
        }

        data class Refused(
            override val change: FolderChanges.Change,
            val reason: String,
        ) : FolderOutcome {
            /**
             * Refused messages say that NightFront tries again on the next load or save.
             */
            override val message: String?
                get() =
                    if (change is FolderChanges.Relink) {
                        null
                    } else {
                        "Not done yet — ${change.description} ${asSentence(reason)}" +
                            " NightFront tries again on the next load or save."
                    }
        }

        data class Failed(
            override val change: FolderChanges.Change,
            val reason: String,
        ) : FolderOutcome {
            /**
             * Failed messages use the same retry wording and differ only in their opening word.
             */
            override val message: String?
                get() =
                    if (change is FolderChanges.Relink) {
                        null
                    } else {
                        "Failed — ${change.description} ${asSentence(reason)}" +
                            " NightFront tries again on the next load or save."
                    }
        }
    }

    companion object {
        /**
         * Trims the text and adds a final period only when one is missing. For example, " moved "
         * becomes "moved." and "done." stays "done.".
         */
        private fun asSentence(text: String): String {
            val trimmed = text.trim()
            return if (trimmed.endsWith(".")) trimmed else "$trimmed."
        }
    }
}

/**
 * The project id to file a blink verdict under, when the verdict names the moved project and the
 * listed project of that name is this folder.
 */
private fun sentenceFor(
    identity: String,
    target: ProjectFolder,
    committed: ProjectFolder?,
    reading: String,
): String? {
    // Only verdicts that name the project's old name are re-keyed. For example, with target "M42"
    // the reading "M31" gives null, and "M42" gives the id only when the committed folder for
    // "M42" is this folder.
    if (reading != target.name) return null
    val now = committed?.folder?.normalize()
    return identity.takeIf { now == target.folder.normalize() }
}
