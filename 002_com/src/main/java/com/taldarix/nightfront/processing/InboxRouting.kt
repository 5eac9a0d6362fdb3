package com.taldarix.nightfront.processing

import com.taldarix.nightfront.app.ReservationConfig
import com.taldarix.nightfront.app.RunStatus
import com.taldarix.nightfront.app.TargetNames
import java.nio.file.Files
import java.nio.file.Path
import java.text.Normalizer
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.util.Locale
import kotlin.io.path.name
import kotlin.math.abs
import kotlin.math.floor

/**
 * Routing lights from a rig's inbox into its projects: the rig layout the routing reads and
 * writes, and the rules a new project folder name must pass. Every staged light in .intake\ is
 * read, grouped by its OBJECT hint and routed to a project.
 *
 *  1. plan ([buildRoutePlan]) — reads each FITS header (or takes the one already read), refuses what is not
 *     a light, matches the OBJECT hint against the user's targets, routes groups whose target
 *     belongs to an existing project, and leaves the rest for the operator to place. Frames the
 *     destinations already hold (same name, size and content hash) are reported as duplicates.
 *  2. commit ([commit]) — discards duplicates and refused copies, creates approved projects, moves
 *     the frames into their inboxes and, on request, deletes the download-folder originals.
 */
object InboxRouting {

    /**
     * The characters Windows refuses in a file name. Project names containing them are refused,
     * and suggested folder names have them turned into spaces.
     */
    private const val FORBIDDEN_CHARS = "\\/:*?\"<>|"

    // ── What the intake holds ────────────────────────────────────────────────────────────────────

    /**
     * One light staged in .intake\: its header, the SHA-256 already known for it (if any) and the
     * download-folder original it was copied from (if known).
     */
    data class IntakeFrame(
        val staged: Path,
        val header: FrameHeader,
        val sha256: String?,
        val source: Path?,
    ) {
        /** The OBJECT hint of the frame, trimmed; null when absent or blank. */
        val hint: String? get() = header.objectName?.trim()?.takeIf { it.isNotEmpty() }
    }

    // ── Group planning ───────────────────────────────────────────────────────────────────────────

    /**
     * One target in the download folder that matches no existing project: every usable light
     * sharing a target key.
     */
    data class ObjectGroup(
        val key: String,
        val objectNames: List<String?>,
        val frames: List<IntakeFrame>,
        /** A suggestion shown beside the group, e.g. a likely typo of a known name. */
        val hint: String? = null,
        /** Name from the user's target list, when the OBJECT hint matched one. */
        val targetName: String? = null,
        val targetCategory: String? = null,
    ) {
        /** The OBJECT hint when the group holds exactly one. */
        val soleObjectName: String? get() = objectNames.singleOrNull()

        /** Several raw OBJECTs share one target — a panel mosaic. */
        val hasMultipleObjects: Boolean get() = objectNames.size > 1

        /** The matched target name, else the first OBJECT hint. */
        val displayTarget: String get() = targetName ?: objectNames.firstOrNull().orEmpty()

        /** The hint as displayed: quoted designators, "No OBJECT keyword", or the panel list of a mosaic. */
        val describeObjects: String
            get() = if (hasMultipleObjects)
                "${targetName ?: "One target"} — ${objectNames.size} panels: ${objectNames.filterNotNull().joinToString(", ") { "\"$it\"" }}"
            else if (soleObjectName == null) "No OBJECT keyword" else "OBJECT \"$soleObjectName\""

        /**
         * The project folder a new group would get: [sanitizeFolderName] applied to the matched
         * target name, else to the sole OBJECT hint. Empty when there is neither.
         */
        val targetFolderName: String
            get() = sanitizeFolderName(targetName ?: soleObjectName)

        /** "14 lights · Ha 300 s ×7, OIII 300 s ×7 · 2024-08-12 – 2024-08-18" */
        val framesSummary: String get() = describeFrames(frames)
    }

    // ── Duplicates: the same bytes the destination already holds ─────────────────────────────────

    /** Where an already-held copy of a frame was found. */
    enum class ScopeKind(val label: String) {
        /**
         * Labels end in a backslash so they read as folders in refusal messages.
         */
        INBOX("Inbox\\"),
        ORIGINALS("Originals\\"),
        REJECTED("rejected\\"),
        COMPLETED("a completed project"),
    }

    /**
     * A destination the plan checks the intake against: the dirs in which a file with a staged
     * frame's name and byte size is compared by [findDuplicate].
     */
    data class ScopeDirs(val scope: ScopeKind, val projectName: String, val dirs: List<Path>)

    // ── The route plan: laid out, decided on, executed ───────────────────────────────────────────

    /** The disk layout of one rig: its folder and the folder names its index sets. */
    data class RigLayout(
        val rig: RigFolder,
        val completedFolder: String,
        val folderLayout: String,
        val libraryFolder: String = "Calibration Library",
        val lightsSubfolder: String = "Originals",
        val inboxSubfolder: String = "Inbox",
        /** Folder names the originals scan never descends into; under the project folder they hold rejected frames. */
        val ignoredFolderNames: List<String> = ScanConstants.rejectedFolderNames().toList(),
    )

    /**
     * A destination: light files that land in one existing project's inbox. Rendered
     * as "Name ← count" in the plan.
     */
    data class Destination(val project: ProjectFolder, val frames: List<IntakeFrame>)

    /**
     * The lights of a reserved transit (its host's OBJECT, taken inside its window): they land in
     * the rig's Transits\<planet> <night>\ [folder], which commit stamps with the window's record.
     */
    data class TransitDestination(
        val folder: Path,
        val window: TransitWindows.Window,
        val planetName: String,
        val reservation: ReservationConfig?,
        val frames: List<IntakeFrame>,
    )

    /**
     * Where an un-assignable OBJECT group's lights go.
     */
    sealed interface Decision {
        /** Its staged copies are discarded from .intake\ (the originals stay in the download folder). */
        data object Discard : Decision

        /** Create a project named [name] and route the lights to its inbox. */
        data class CreateProject(val name: String) : Decision

        /** Route the lights to an existing project's inbox. */
        data class AssignTo(val project: ProjectFolder) : Decision
    }

    /**
     * What an import found: the destinations lights will land in, the groups the operator places,
     * what the destinations already hold, and what was refused.
     */
    data class RoutePlan(
        val intake: Path,
        /** Groups whose target belongs to an existing project. */
        val routed: List<Destination>,
        /** Groups the operator must place (or leave un-ticked). */
        val unroutable: List<ObjectGroup>,
        /** Staged frames a destination already holds — dropped from the import. */
        val duplicates: List<DuplicateFrame>,
        /** Files that are not lights (or could not be read or compared): shown, never imported. */
        val refused: List<RefusedIntake>,
        /** Lights of reserved transits, by folder name. */
        val transits: List<TransitDestination> = emptyList(),
    ) {
        /**
         * Counts frames after duplicates and unreadable comparisons were filtered out.
         */
        val routedFrameCount: Int get() = routed.sumOf { it.frames.size }
        val unroutableFrameCount: Int get() = unroutable.sumOf { it.frames.size }

        /**
         * Duplicates and refusals do not count: a plan holding only those is empty.
         */
        val isEmpty: Boolean get() = routedFrameCount == 0 && unroutableFrameCount == 0 && transits.isEmpty()

        /** The verdict the plan page opens with. */
        fun summary(): String {
            val toDo = unroutableFrameCount
            return buildString {
                append("$routedFrameCount ${lightNoun(routedFrameCount)} ${matchVerb(routedFrameCount)} a project by OBJECT and will land in its Inbox\\. ")
                append(
                    if (toDo == 0) "Nothing else needs a decision."
                    else "$toDo ${doVerb(toDo)} not — tick Create project for a group that deserves one, " +
                            "or assign it to an existing project. A group you leave unticked has its staged copies discarded from .intake\\; " +
                            "its originals stay in the download folder and it is offered again next import."
                )
            }
        }

        /** "Routed: M31 ← 4 · Bubble Nebula ← 3" */
        fun routeLine(): String? =
            if (routed.isEmpty()) null
            else routed.joinToString(" · ", "Routed: ", ".") { "${it.project.name} ← ${it.frames.size}" }
    }

    /** A staged frame whose bytes a destination already holds. */
    data class DuplicateFrame(
        val frame: IntakeFrame,
        val scope: ScopeKind,
        val existing: Path,
        val projectName: String,
    ) {
        val describe: String
            get() {
                val staged = frame.staged.fileName
                return when (scope) {
                    ScopeKind.INBOX -> "$staged is already in $projectName's Inbox\\, waiting to be blinked " +
                            "— the staged copy was discarded ($existing)."

                    ScopeKind.ORIGINALS -> "$staged is already under $projectName's Originals\\ " +
                            "— nothing is needed; the staged copy was discarded ($existing)."

                    ScopeKind.REJECTED -> "$staged was rejected and is in $projectName's rejected\\ folder " +
                            "— re-importing cannot bring it back. Move it out of rejected\\ by hand if you meant " +
                            "to recover it; the staged copy was discarded ($existing)."

                    ScopeKind.COMPLETED -> "$staged is already in the completed project $projectName " +
                            "— that target was retired; the staged copy was discarded ($existing)."
                }
            }
    }

    /** A file in the intake that is not imported: shown in the preview. */
    data class RefusedIntake(
        val staged: Path,
        val reason: String,
        /** Whether commit deletes the staged copy of this file. */
        val removeStagedCopy: Boolean,
    )

    /** The outcome of comparing one staged frame with what the destinations hold. */
    sealed interface DuplicateCheck {
        data object None : DuplicateCheck
        data class Found(val duplicate: DuplicateFrame) : DuplicateCheck

        /**
         * A file of the same name and size exists, but the content hash of one of the two could
         * not be read, so it cannot be told whether they are the same frame.
         */
        data class Unreadable(
            val frame: IntakeFrame,
            val scope: ScopeKind,
            val projectName: String,
            val existing: Path,
        ) : DuplicateCheck {
            /** A one-line reason, and a staged copy that stays. */
            fun toRefusal() = RefusedIntake(
                staged = frame.staged,
                reason = "a file of the same name and size is already in $projectName's ${scope.label} " +
                    "($existing), but the bytes could not be read to tell whether it is the same frame " +
                    "— it was left in .intake\\ rather than imported beside it",
                removeStagedCopy = false,
            )
        }
    }

    /** A frame a commit has landed. */
    data class LandedFrame(
        val project: ProjectFolder,
        val from: Path,
        val landed: Path,
    )

    // ── Execution ────────────────────────────────────────────────────────────────────────────────

    /** What a commit did. */
    data class RouteResult(
        val landed: List<LandedFrame>,
        val createdProjects: List<Path>,
        /** Staged files the commit deleted from .intake\. */
        val discarded: List<Path>,
        /** Download-folder originals deleted after landing (only when requested). */
        val sourcesDeleted: List<Path>,
        val duplicatesDiscarded: List<DuplicateFrame>,
        val failures: List<String>,
        /** Lights a commit has landed in transit folders. */
        val transitLanded: List<Path> = emptyList(),
    )

    /**
     * Step 1 — lay out the intake's targets and find the duplicates. Headers already read in
     * [scan] are reused; every other staged light is read here. Groups whose target belongs to a
     * project in [routedTargets] are routed to it (the best one by [rankOf] when several share a
     * target); the rest are left for the operator. A light of a transit host taken inside one of
     * [reservations]' windows (nights in [zone]) goes to that transit's folder. Planning reads the
     * disk, it never writes.
     */
    fun buildRoutePlan(
        scan: ImportStaging,
        projects: List<ProjectFolder>,
        routedTargets: Map<ProjectFolder, String>,
        targets: List<ProjectMatcher.TargetRef>,
        rig: RigLayout,
        rankOf: (ProjectFolder) -> TargetRanking.Facts,
        digestOf: (Path) -> String = IntakeCopier::sha256Hex,
        reservations: List<ReservationConfig> = emptyList(),
        zone: ZoneId = ZoneId.systemDefault(),
    ): RoutePlan {
        val windows = TransitWindows.findWindows(reservations, zone)
        val anchored = scan.staged.associate { it.staged.normalize() to (it.header to it.sha256) }
        val sources = scan.staged.associate { it.staged.normalize() to it.source }
        /**
         * Keyed by normalized path with putIfAbsent, so a file both recorded by the scan and found
         * on disk is read once. The scan's spelling of the path is the one kept.
         */
        val stagedPaths = LinkedHashMap<Path, Path>()
        for (frame in scan.staged) stagedPaths.putIfAbsent(frame.staged.normalize(), frame.staged)
        for (path in IntakeCopier.listSupportedFiles(scan.intake)) stagedPaths.putIfAbsent(path.normalize(), path)

        val usable = mutableListOf<IntakeFrame>()
        val refused = mutableListOf<RefusedIntake>()
        /**
         * Sorting by file name makes the refusal order and the frame order within each group the
         * same from one run to the next.
         */
        for (path in stagedPaths.values.sortedBy { it.fileName.toString() }) {
            val anchor = anchored[path.normalize()]
            val header = anchor?.first ?: when (val r = ImageHeaderReader.readImage(path)) {
                is HeaderResult.Failed -> {
                    refused += RefusedIntake(
                        path, "its header could not be read (${r.reason})",
                        removeStagedCopy = false,
                    )
                    continue
                }
                is HeaderResult.Ok -> FrameProcessor.createRecord(path, r.header)
            }
            if (header.imageType != FrameKind.LIGHT) {
                // Only a non-light can be deleted by commit; a header that could not be read
                // (above) keeps its staged copy.
                refused += RefusedIntake(
                    path,
                    "it is a ${header.objectName?.trim()?.takeIf { it.isNotEmpty() } ?: header.imageType.name.lowercase()}, not a light",
                    removeStagedCopy = true,
                )
                continue
            }
            // sources is looked up by the normalized path, the same key form used for anchored.
            usable += IntakeFrame(path, header, anchor?.second, sources[path.normalize()])
        }

        // One project per target name: the best ranked among those sharing it.
        val projectByTarget = projects.mapNotNull { project -> routedTargets[project]?.let { it to project } }
            .groupBy({ it.first }, { it.second })
            .mapValues { (_, candidates) -> TargetRanking.pickBest(candidates, rankOf)!! }
        val targetsByKey = buildMap {
            // When two targets share a key, the first in the list wins and later ones are never
            // matched.
            for (target in targets) putIfAbsent(TargetNames.key(target.displayName), target)
        }

        val routedFrames = LinkedHashMap<ProjectFolder, MutableList<IntakeFrame>>()
        val unroutableByKey = LinkedHashMap<String, MutableList<IntakeFrame>>()
        val objectNamesByKey = LinkedHashMap<String, MutableList<String?>>()
        val targetNameByKey = LinkedHashMap<String, String>()
        val targetCategoryByKey = LinkedHashMap<String, String?>()
        val transitFrames = LinkedHashMap<TransitWindows.Window, Pair<String, MutableList<IntakeFrame>>>()
        for (frame in usable) {
            val entry = frame.hint?.let { targetsByKey[TargetNames.key(it)] }
            val window = TransitWindows.findWindow(windows, entry?.targetId, frame.header.dateObs)
            if (window != null) {
                transitFrames.getOrPut(window) { window.planetNameOrDefault(entry!!.displayName) to mutableListOf() }.second += frame
                continue
            }
            val project = entry?.effectiveId?.let { projectByTarget[it] }
            if (project != null) {
                routedFrames.getOrPut(project) { mutableListOf() } += frame
                continue
            }
            // Unmatched frames group by their trimmed OBJECT hint as written; frames without a
            // hint all share the "" key. A matched entry groups by its projectName, so different
            // hints naming one target fall into one group (a mosaic).
            val targetKey = entry?.effectiveId ?: frame.hint ?: ""
            val names = objectNamesByKey.getOrPut(targetKey) { mutableListOf() }
            if (frame.hint !in names) names += frame.hint
            if (entry != null) {
                targetNameByKey.putIfAbsent(targetKey, entry.mosaicName ?: entry.displayName)
                targetCategoryByKey.putIfAbsent(targetKey, entry.category)
            }
            unroutableByKey.getOrPut(targetKey) { mutableListOf() } += frame
        }

        val completed = completedScopes(rig)
        val duplicates = mutableListOf<DuplicateFrame>()
        val routedProjects = routedFrames.map { (project, frames) ->
            val scopes = scopesFor(project, rig) + completed
            Destination(project, frames.filter { frame ->
                when (val check = findDuplicate(frame, scopes, digestOf)) {
                    is DuplicateCheck.None -> true
                    is DuplicateCheck.Found -> {
                        duplicates += check.duplicate
                        false
                    }
                    is DuplicateCheck.Unreadable -> {
                        refused += check.toRefusal()
                        false
                    }
                }
            })
        }.filter { it.frames.isNotEmpty() }

        // Groups with no project are checked against completed and unlinked projects.
        val looseScopes = completed + projects.filter { it.status == FolderState.UNLINKED }.flatMap { scopesFor(it, rig) }
        val unroutable = unroutableByKey.mapNotNull { (key, frames) ->
            val kept = frames.filter { frame ->
                when (val check = findDuplicate(frame, looseScopes, digestOf)) {
                    is DuplicateCheck.None -> true
                    is DuplicateCheck.Found -> {
                        duplicates += check.duplicate
                        false
                    }
                    is DuplicateCheck.Unreadable -> {
                        refused += check.toRefusal()
                        false
                    }
                }
            }
            // A group whose every frame was a duplicate or unreadable is dropped rather than shown
            // empty.
            if (kept.isEmpty()) null
            else ObjectGroup(
                key = key,
                objectNames = objectNamesByKey[key] ?: emptyList(),
                frames = kept,
                targetName = targetNameByKey[key],
                targetCategory = targetCategoryByKey[key],
            )
        }

        val knownNames = buildList {
            addAll(routedProjects.map { it.project.name })
            addAll(projects.map { it.name })
            addAll(targets.map { it.displayName })
            // Other groups' OBJECT hints are known names too, so two near-identical unmatched
            // hints point at each other. Names equal to the group's own hint, ignoring case, are
            // skipped in typoHint.
            addAll(unroutable.flatMap { it.objectNames.filterNotNull() })
        }
        val hinted = unroutable.map { it.copy(hint = typoHint(it, knownNames)) }

        /**
         * Refusals stay in collection order: header and frame-type refusals by file name first,
         * then unreadable comparisons.
         */
        return RoutePlan(
            scan.intake,
            routedProjects.sortedBy { it.project.name },
            hinted.sortedBy { it.key },
            duplicates.sortedBy { it.frame.staged.fileName.toString() },
            refused,
            transitFrames.map { (window, named) ->
                TransitDestination(TransitWindows.pathFor(rig.rig, named.first, window.night), window, named.first,
                    reservations.firstOrNull { it.id != null && it.id == window.reservationId }, named.second)
            }.sortedWith(PathNameCaseInsensitiveComparator()),
        )
    }

    /**
     * Step 2 — act on the decisions. Discard duplicates and refused copies that may go, discard
     * every group the operator left un-ticked, create the approved projects, and move the frames
     * into their inboxes. With [deleteSources], a landed frame's download-folder original is deleted.
     */
    fun commit(
        plan: RoutePlan,
        decisions: Map<String, Decision>,
        rig: RigLayout,
        deleteSources: Boolean = false,
        options: FileTransfer = FileTransfer(),
        digestOf: (Path) -> String = IntakeCopier::sha256Hex,
        progress: (done: Int, total: Int, frame: String) -> Unit = { _, _, _ -> },
    ): RouteResult {
        val landedFrames = mutableListOf<LandedFrame>()
        val createdProjects = mutableListOf<Path>()
        val discarded = mutableListOf<Path>()
        val sourcesDeleted = mutableListOf<Path>()
        val failures = mutableListOf<String>()

        // Duplicates: the bytes are already in the project — the staged copy is redundant.
        plan.duplicates.forEach { dup ->
            if (!deleteQuietly(dup.frame.staged))
                failures += "${dup.frame.staged.fileName}: already imported, but its staged copy in .intake\\ could not be removed"
        }
        // Every refusal is listed among the failures, including those whose staged copy is
        // deleted. A refusal with removeStagedCopy false is left in .intake\.
        plan.refused.forEach { refusal ->
            failures += "${refusal.staged.fileName}: ${refusal.reason}"
            if (!refusal.removeStagedCopy) return@forEach
            if (deleteQuietly(refusal.staged)) discarded.add(refusal.staged)
            else failures += "${refusal.staged.fileName}: its staged copy in .intake\\ could not be removed"
        }

        val toLand = mutableListOf<Pair<ProjectFolder, IntakeFrame>>()
        for (destination in plan.routed) {
            for (frame in destination.frames) toLand += destination.project to frame
        }
        val newDuplicates = mutableListOf<DuplicateFrame>()
        val completed = completedScopes(rig)
        for (group in plan.unroutable) {
            // A group with no decision is discarded. decisionSummary and framesToImport use the
            // same default, so the preview counts agree with what commit does.
            when (val decision = decisions[group.key] ?: Decision.Discard) {
                is Decision.Discard -> group.frames.forEach {
                    if (deleteQuietly(it.staged)) discarded.add(it.staged)
                    else failures += "${it.staged.fileName}: its group was left unticked, but the staged copy in .intake\\ could not be removed"
                }

                is Decision.AssignTo -> {
                    // Unrouted groups were checked only against completed and unlinked projects at
                    // plan time, so the chosen project's folders must be checked here before
                    // landing.
                    val scopes = scopesFor(decision.project, rig) + completed
                    for (frame in group.frames) {
                        when (val check = findDuplicate(frame, scopes, digestOf)) {
                            is DuplicateCheck.None -> toLand += decision.project to frame
                            is DuplicateCheck.Found -> {
                                newDuplicates += check.duplicate
                                if (!deleteQuietly(frame.staged))
                                    failures += "${frame.staged.fileName}: already imported, but its staged copy in .intake\\ could not be removed"
                            }
                            is DuplicateCheck.Unreadable ->
                                failures += "${frame.staged.fileName}: ${check.toRefusal().reason}"
                        }
                    }
                }

                is Decision.CreateProject -> {
                    val parent = SessionFolders.resolveOutputPath(
                        rig.rig, rig.folderLayout, SessionFolders.parseFolderState(group.targetCategory),
                    )
                    // The name checks run first. The conflict check only runs on a name that
                    // passed them, and both use the trimmed name.
                    val problem = projectNameProblem(decision.name, rig, parent)
                        ?: ProjectNameCheck.findConflictingProject(decision.name, ProjectNameCheck.listLinkedProjects(rig), null)
                            ?.let { ProjectNameCheck.duplicateNameMessage(decision.name, it) }
                    if (problem != null) {
                        failures += "${group.describeObjects}: $problem — its ${group.frames.size} staged " +
                                "${lightNoun(group.frames.size)} were left in .intake\\"
                        continue
                    }
                    val folder = parent.resolve(decision.name.trim())
                    // A project created directly under the rig root carries no state, even when
                    // its category has one.
                    val state = if (parent == rig.rig.path) null else SessionFolders.parseFolderState(group.targetCategory)
                    val project = ProjectFolder(rig.rig, folder, folder.name, status = state)
                    // createDirectories on the inbox path also creates the project folder itself.
                    // Any failure leaves the group's frames in .intake\.
                    if (runCatching { Files.createDirectories(project.path.resolve(rig.inboxSubfolder)) }.isFailure) {
                        failures += "${group.describeObjects}: ${folder.name}\\ could not be created — its " +
                                "${group.frames.size} staged ${lightNoun(group.frames.size)} were left in .intake\\"
                        continue
                    }
                    // The folder is stamped before any frame lands, so a project whose moves all
                    // fail still exists as a stamped, empty project.
                    ProjectIdentity.mintMarker(folder, folder.name)
                    createdProjects.add(folder)
                    val scopes = scopesFor(project, rig) + completed
                    for (frame in group.frames) {
                        when (val check = findDuplicate(frame, scopes, digestOf)) {
                            is DuplicateCheck.None -> toLand += project to frame
                            is DuplicateCheck.Found -> {
                                newDuplicates += check.duplicate
                                if (!deleteQuietly(frame.staged))
                                    failures += "${frame.staged.fileName}: already imported, but its staged copy in .intake\\ could not be removed"
                            }
                            is DuplicateCheck.Unreadable ->
                                failures += "${frame.staged.fileName}: ${check.toRefusal().reason}"
                        }
                    }
                }
            }
        }

        // Moves happen only after every decision has been applied. Frames of a project whose
        // creation failed never reach this list.
        toLand.forEachIndexed { index, (project, frame) ->
            progress(index, toLand.size, frame.staged.name)
            val target = project.path.resolve(rig.inboxSubfolder).resolve(frame.staged.fileName.toString())
            val landed = try {
                copyToUniquePath(frame.staged, target, options)
            } catch (e: Exception) {
                failures += "${frame.staged.fileName}: could not be moved into ${project.name}\\${rig.inboxSubfolder}\\ " +
                        "(${e.message ?: e::class.simpleName}) — it was left in .intake\\"
                // A frame that failed to move is neither recorded as landed nor has its source
                // deleted, so it stays in .intake\ and its original stays in the download folder.
                return@forEachIndexed
            }
            landedFrames += LandedFrame(project, frame.staged, landed)
            val source = frame.source
            // The original is deleted only after its frame has landed, and only when the scan
            // recorded where it came from.
            if (deleteSources && source != null) {
                if (deleteQuietly(source))
                    sourcesDeleted.add(source)
                else
                    failures += "${landed.fileName}: imported into ${project.name}\\, but its source $source " +
                            "could not be deleted — remove it by hand or it is offered again."
            }
        }
        progress(toLand.size, toLand.size, "")

        // A transit's lights land in its folder, and the folder gets the window's record so the
        // Processing screen lists that night.
        val transitLanded = mutableListOf<Path>()
        for (transit in plan.transits) {
            val moved = transit.frames.mapNotNull { frame ->
                runCatching {
                    copyToUniquePath(frame.staged, transit.folder.resolve(frame.staged.fileName.toString()), options)
                }.onFailure { e ->
                    failures += "${frame.staged.fileName}: could not be moved into Transits\\${transit.folder.name}\\ " +
                        "(${e.message ?: e::class.simpleName}) — it was left in .intake\\"
                }.getOrNull()
            }
            transitLanded += moved
            if (moved.isNotEmpty()) TransitFolderRecord.save(transit.folder, transit.window, transit.planetName, transit.reservation)
                ?.let { failures += "Transits\\${transit.folder.name}\\: its record could not be written ($it)" }
        }

        // Planned duplicates are reported as discarded even when deleting their staged copy
        // failed; that failure is listed separately.
        return RouteResult(
            landedFrames,
            createdProjects,
            discarded,
            sourcesDeleted,
            (plan.duplicates + newDuplicates).sortedBy { it.frame.staged.fileName.toString() },
            failures,
            transitLanded,
        )
    }

    // ── Projects and their folders ───────────────────────────────────────────────────────────────

    /** The folders of one project a staged frame is compared with: its inbox, its originals and its rejected trees. */
    fun scopesFor(project: ProjectFolder, rig: RigLayout): List<ScopeDirs> {
        val ignored = rig.ignoredFolderNames
            .map { it.trim().lowercase(Locale.ROOT) }
            .filter { it.isNotEmpty() }
            .toSet()
        // The inbox is searched whole; ignored names are not skipped there.
        val inbox = folderTree(project.path.resolve(rig.inboxSubfolder), emptySet())
        // The originals tree skips the ignored folders, so rejected frames count as REJECTED, not
        // ORIGINALS.
        val originals = folderTree(project.path.resolve(rig.lightsSubfolder), ignored)
        // Rejected frames are the ignored-named folders found anywhere under the project folder,
        // wherever they sit, each taken with its whole subtree.
        val rejected = ignoredTrees(project.path, ignored)
        return listOf(
            ScopeDirs(ScopeKind.INBOX, project.name, inbox),
            ScopeDirs(ScopeKind.ORIGINALS, project.name, originals),
            ScopeDirs(ScopeKind.REJECTED, project.name, rejected),
        )
    }

    /** Every visible project folder under the rig's completed-projects folder, whole tree each. */
    fun completedScopes(rig: RigLayout): List<ScopeDirs> {
        val root = SessionFolders.resolveTargetPath(rig.rig, rig.completedFolder, rig.folderLayout)
            ?: return emptyList()
        if (!Files.isDirectory(root)) return emptyList()
        // A completed folder that cannot be listed yields no scopes. The result is sorted by name
        // so the first match found is the same on every run.
        val scopes = runCatching {
            Files.newDirectoryStream(root).use { stream ->
                stream.filter { Files.isDirectory(it) && !it.name.startsWith(".") }
                    .map { ScopeDirs(ScopeKind.COMPLETED, it.name, folderTree(it, emptySet())) }
            }
        }.getOrElse { emptyList() }
        return scopes.sortedBy { it.projectName }
    }

    /**
     * Looks for a file with the frame's name and size in [scopes]; when one is found, the content
     * hashes decide. The frame's own hash is computed at most once.
     */
    fun findDuplicate(frame: IntakeFrame, scopes: List<ScopeDirs>, digestOf: (Path) -> String): DuplicateCheck {
        // A path with no file name, such as a root, can never match.
        val fileName = frame.staged.fileName?.toString() ?: return DuplicateCheck.None
        // A staged file whose size cannot be read is treated as no duplicate and is imported
        // normally.
        val size = runCatching { Files.size(frame.staged) }.getOrElse { return DuplicateCheck.None }
        var digest = frame.sha256
        for (scope in scopes) {
            for (dir in scope.dirs) {
                val candidate = dir.resolve(fileName)
                if (!Files.isRegularFile(candidate)) continue
                // An unreadable candidate size becomes -1, which never equals a real size, so that
                // candidate is skipped.
                if (runCatching { Files.size(candidate) }.getOrDefault(-1L) != size) continue
                if (digest == null) {
                    // The staged frame's hash is computed only once a same-name, same-size
                    // candidate turns up, and it is then reused for every later candidate. A
                    // failure stops the search at once, even if a later scope could have matched.
                    digest = runCatching { digestOf(frame.staged) }.getOrNull()
                        ?: return DuplicateCheck.Unreadable(frame, scope.scope, scope.projectName, candidate)
                }
                val existing = runCatching { digestOf(candidate) }.getOrNull()
                    ?: return DuplicateCheck.Unreadable(frame, scope.scope, scope.projectName, candidate)
                // A mismatched hash is not a verdict: the search goes on through the remaining
                // dirs and scopes. The order is the frame's own inbox, originals and rejected,
                // then completed projects.
                if (existing == digest) {
                    return DuplicateCheck.Found(DuplicateFrame(frame, scope.scope, candidate, scope.projectName))
                }
            }
        }
        return DuplicateCheck.None
    }

    /** [root] and every visible folder below it, skipping (with their subtrees) those named in [ignored]. */
    private fun folderTree(root: Path, ignored: Set<String>): List<Path> {
        if (!Files.isDirectory(root)) return emptyList()
        val found = mutableListOf(root)
        val queue = ArrayDeque(listOf(root))
        while (queue.isNotEmpty()) {
            val dir = queue.removeFirst()
            // A folder that cannot be listed counts as having no subfolders rather than failing
            // the whole scan.
            val children = runCatching {
                Files.newDirectoryStream(dir).use { stream -> stream.filter { Files.isDirectory(it) }.toList() }
            }.getOrElse { emptyList() }
            for (child in children) {
                val name = child.name
                if (name.startsWith(".")) continue
                // Names are compared in lower case under Locale.ROOT, matching the set built in
                // scopesFor.
                if (name.lowercase(Locale.ROOT) in ignored) continue
                found.add(child)
                queue.addLast(child)
            }
        }
        return found
    }

    /** The whole trees of every visible folder below [root] whose name is in [names]. */
    private fun ignoredTrees(root: Path, names: Set<String>): List<Path> {
        if (names.isEmpty() || !Files.isDirectory(root)) return emptyList()
        val found = mutableListOf<Path>()
        val queue = ArrayDeque(listOf(root))
        while (queue.isNotEmpty()) {
            val dir = queue.removeFirst()
            val children = runCatching {
                Files.newDirectoryStream(dir).use { stream -> stream.filter { Files.isDirectory(it) }.toList() }
            }.getOrElse { emptyList() }
            for (child in children) {
                val name = child.name
                if (name.startsWith(".")) continue
                // A matched folder is taken whole and not searched further for more matches inside
                // it.
                if (name.lowercase(Locale.ROOT) in names) {
                    found += folderTree(child, emptySet())
                    continue
                }
                queue.addLast(child)
            }
        }
        return found
    }

    /** Why [name] cannot become a new project folder under [parent], or null when it can. */
    fun projectNameProblem(name: String, rig: RigLayout, parent: Path): String? {
        projectNameProblem(name, rig)?.let { return it }
        // An existing directory of that name is not reported here; only a plain file in the way is.
        val existing = parent.resolve(name.trim())
        if (Files.exists(existing) && !Files.isDirectory(existing)) return "a file of that name already sits beside the rig's projects"
        return null
    }

    /** Why [name] cannot be a project name at all, or null when it can. */
    fun projectNameProblem(name: String, rig: RigLayout): String? {
        val trimmed = name.trim()
        return when {
            trimmed.isEmpty() -> "a project needs a name"
            trimmed.startsWith(".") -> "a name starting with \".\" is invisible to the Projects page"
            trimmed.any { it in FORBIDDEN_CHARS } -> "a project name is one folder name, not a path"
            // Reserved names are compared ignoring case.
            trimmed.equals(rig.libraryFolder.trim(), ignoreCase = true) -> "that is the rig's calibration library"
            trimmed.equals("archive", ignoreCase = true) -> "that is the rig's archive folder"
            rig.completedFolder.isNotBlank() && trimmed.equals(rig.completedFolder.trim(), ignoreCase = true) ->
                "that is the rig's completed-projects folder"
            SessionFolders.isFolderName(trimmed) ->
                "that is one of the rig's status folders (${SessionFolders.folderNames.joinToString(", ")})"
            else -> null
        }
    }

    // ── Pure helpers ─────────────────────────────────────────────────────────────────────────────

    /**
     * For a group without a matched target: the closest known name at most two characters away,
     * phrased as a suggestion to assign the group there. Null when there is none.
     */
    fun typoHint(group: ObjectGroup, knownNames: List<String>): String? {
        if (group.targetName != null) return null
        // Only a single-hint group without a matched target gets a suggestion. Names shorter than
        // four characters are ignored on both sides.
        val objectName = group.soleObjectName?.trim()?.takeIf { it.length >= 4 } ?: return null
        val closest = knownNames.map { it.trim() }
            .filter { it.length >= 4 && !it.equals(objectName, ignoreCase = true) }
            .distinct()
            .mapNotNull { candidate -> editDistance(objectName, candidate, 2)?.let { candidate to it } }
            .minByOrNull { it.second }
            ?: return null
        val size = group.frames.size
        val off = if (closest.second == 1) "one character" else "${closest.second} characters"
        return "${if (size == 1) "One frame" else "$size frames"}, $off off \"${closest.first}\" " +
                "— a NINA typo? Assign it there rather than creating a project for it."
    }

    /**
     * Case-insensitive Levenshtein distance between [a] and [b] when it is between 1 and [max];
     * null otherwise (equal strings included).
     */
    fun editDistance(a: String, b: String, max: Int): Int? {
        // A length gap beyond max already forces a distance beyond max. For example, "M31" and
        // "M31 Andromeda" (gap 10) with max 2 returns null.
        if (abs(a.length - b.length) > max) return null
        var previous = IntArray(b.length + 1) { it }
        var current = IntArray(b.length + 1)
        for (i in 1..a.length) {
            current[0] = i
            var rowMin = current[0]
            for (j in 1..b.length) {
                val cost = if (a[i - 1].equals(b[j - 1], ignoreCase = true)) 0 else 1
                current[j] = minOf(current[j - 1] + 1, minOf(previous[j] + 1, previous[j - 1] + cost))
                if (current[j] < rowMin) rowMin = current[j]
            }
            // Every cell of this row is already beyond the limit.
            if (rowMin > max) return null
            // The two rows swap roles instead of allocating a new array per row.
            val swap = previous
            previous = current
            current = swap
        }
        // 0 means the strings are equal ignoring case, which is excluded as no typo.
        return previous[b.length].takeIf { it in 1..max }
    }

    /** A folder name from [name]: path characters become spaces, leading dots and trailing dots or spaces go. */
    fun sanitizeFolderName(name: String?): String {
        if (name == null) return ""
        val cleaned = name.map { if (it in FORBIDDEN_CHARS) ' ' else it }.joinToString("")
        val normalized = Normalizer.normalize(cleaned, Normalizer.Form.NFC)
        return RunStatus.collapseWhitespace(normalized).trimStart('.').trim().trimEnd('.', ' ')
    }

    /** "3 to a new project  ·  12 to existing projects  ·  …" for the decisions made so far. */
    fun decisionSummary(plan: RoutePlan, decisions: Map<String, Decision>): String {
        var toNew = 0
        var toExisting = plan.routedFrameCount
        var discarded = 0
        for (group in plan.unroutable) {
            when (decisions[group.key] ?: Decision.Discard) {
                is Decision.Discard -> discarded += group.frames.size
                is Decision.CreateProject -> toNew += group.frames.size
                is Decision.AssignTo -> toExisting += group.frames.size
            }
        }
        val parts = mutableListOf<String>()
        if (toNew > 0) parts += "$toNew to a new project"
        if (toExisting > 0) parts += "$toExisting to existing projects"
        plan.transits.sumOf { it.frames.size }.takeIf { it > 0 }?.let { parts += "$it to Transits\\" }
        if (discarded > 0) {
            parts += "$discarded staged ${if (discarded == 1) "copy" else "copies"} discarded, " +
                    "${if (discarded == 1) "its original" else "their originals"} kept"
        }
        if (plan.duplicates.isNotEmpty()) parts += "${plan.duplicates.size} already imported"
        return if (parts.isEmpty()) "Nothing to import" else parts.joinToString("  ·  ")
    }

    /** The staged copies a commit deletes from .intake\, and the refused ones it leaves there. */
    data class KeptDeletion(val deleted: List<Path>, val kept: List<Path>)

    /**
     * What [commit] deletes for [decisions]: the duplicates' staged copies, the refused copies that may
     * go and every frame of a group left on [Decision.Discard] (the default, as in [decisionSummary]).
     */
    fun planDeletion(plan: RoutePlan, decisions: Map<String, Decision>): KeptDeletion = KeptDeletion(
        deleted = plan.duplicates.map { it.frame.staged } +
            plan.refused.filter { it.removeStagedCopy }.map { it.staged } +
            plan.unroutable.filter { (decisions[it.key] ?: Decision.Discard) is Decision.Discard }
                .flatMap { group -> group.frames.map { it.staged } },
        kept = plan.refused.filterNot { it.removeStagedCopy }.map { it.staged },
    )

    /** How many frames the decisions send into projects. */
    fun framesToImport(plan: RoutePlan, decisions: Map<String, Decision>): Int {
        var count = plan.routedFrameCount
        for (group in plan.unroutable) {
            val decision = decisions[group.key] ?: Decision.Discard
            // Counts every frame of an assigned or created group, before commit drops duplicates
            // found against the chosen project or frames whose project could not be created.
            if (decision !is Decision.Discard) count += group.frames.size
        }
        return count
    }

    private fun lightNoun(count: Int): String = if (count == 1) "light" else "lights"

    private fun matchVerb(count: Int): String = if (count == 1) "matches" else "match"

    private fun doVerb(count: Int): String = if (count == 1) "does" else "do"

    private fun describeFrames(frames: List<IntakeFrame>): String {
        val parts = mutableListOf("${frames.size} ${lightNoun(frames.size)}")
        val counts = LinkedHashMap<String, Int>()
        for (frame in frames) {
            val filter = frame.header.filter?.trim()?.takeIf { it.isNotEmpty() } ?: "no filter"
            // Frames group by filter and exposure together, listed in order of first appearance. A
            // count of 1 is shown without "×1".
            val key = "$filter ${formatExposure(frame.header.exposureSec)}"
            counts[key] = (counts[key] ?: 0) + 1
        }
        if (counts.isNotEmpty()) {
            parts += counts.entries.joinToString(", ") { (label, count) -> if (count == 1) label else "$label ×$count" }
        }
        // Dates are taken in UTC, so a night's frames may span two days.
        val days = frames.mapNotNull { it.header.dateObs }
            .map { LocalDate.ofInstant(it, ZoneOffset.UTC) }
            .distinct()
            .sorted()
        if (days.size == 1) {
            parts += days.first().toString()
        } else if (days.size > 1) {
            parts += "${days.first()} – ${days.last()}"
        }
        return parts.joinToString(" · ")
    }

    private fun formatExposure(seconds: Double?): String = when {
        seconds == null -> "unknown exposure"
        // Whole seconds print without decimals ("300 s"); fractions print one place ("0.5 s").
        // Locale.ROOT keeps the decimal separator a dot.
        seconds == floor(seconds) && seconds < 1E9 -> String.format(Locale.ROOT, "%.0f s", seconds)
        else -> String.format(Locale.ROOT, "%.1f s", seconds)
    }

    /**
     * deleteIfExists returns false for a file that is already gone, so a missing staged copy is
     * reported as not removed.
     */
    private fun deleteQuietly(path: Path): Boolean =
        runCatching { Files.deleteIfExists(path) }.getOrDefault(false)
}
