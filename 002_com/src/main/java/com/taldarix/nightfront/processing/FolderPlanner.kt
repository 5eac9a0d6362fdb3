package com.taldarix.nightfront.processing

import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.name

/**
 * Plans how a rig's top-level folders get brought in line with where their targets are now.
 */
object FolderPlanner {
    /**
     * Everything the preview needs to plan this rig, read from disk once.
     */
    data class Input(
        val rig: FolderScans.FolderScan,
        val others: List<FolderScans.FolderScan>,
        val legacyCompletedFolder: Path?,
        val legacyCompleted: List<ProjectFolder>,
        val completedNames: List<String>,
    )

    /** What [buildPreview] read: the input to plan from, or why it could not be read. */
    sealed interface PlanResult {
        data class Ok(
            val input: Input,
            /** The index [input] was read from, handed on so the caller has nothing left to load. */
            val index: ProcessingIndex,
        ) : PlanResult

        /**
         * The scan could not be done.
         *
         * [reason] says what could not be read.
         */
        data class Unreadable(val reason: String) : PlanResult
    }

    /**
     * Does [rig] have folders worth previewing?
     *
     * It does when its folder layout is not managed, when one of its folders has no status yet, or
     * when its legacy completed folder holds any folder. Any failure while looking answers `false`.
     */
    fun needsPreview(rig: RigFolder, index: ProcessingIndex): Boolean = runCatching {
        // The checks run in order and stop at the first true one. Any exception makes the answer
        // false, so an unreadable rig shows no preview.
        !SessionFolders.isManagedFolder(rig.path, index.folderLayout) ||
            listEntries(rig, index.libraryFolder, index.completedFolder, index.folderLayout)
                .any { it.status == null } ||
            resolveFolder(rig.path, index.completedFolder)?.let(::listFolders)?.isNotEmpty() == true
    }.getOrDefault(false)

    /**
     * Gather every fact [planPreview] reasons over, from disk, exactly once.
     *
     * Every index is loaded here, so the pass can say which one it could not read. The names in
     * `Completed\` are read on a best-effort basis: an unreadable folder counts as empty.
     */
    fun buildPreview(
        rig: RigFolder,
        others: List<RigFolder>,
        loadIndex: (RigFolder) -> ProcessingIndexLoad = RigIndexStore::loadProcessingIndex,
    ): PlanResult {
        var index: ProcessingIndex? = null
        val scans = mutableListOf<FolderScans.FolderScan>()
        // The rig goes first, so scans.first() is its scan and scans.drop(1) holds the others.
        for (scanned in listOf(rig) + others) {
            val loaded = loadIndex(scanned)
            // An unreadable index on any rig, not just this one, stops the whole pass, since the
            // other rigs' folders decide whether a target is already taken.
            loaded.message?.let {
                return PlanResult.Unreadable(
                    "${scanned.name}'s nightfront-processing.json could not be read ($it), so NightFront " +
                        "cannot tell which folder belongs to which target and moves nothing until it can.",
                )
            }
            if (index == null) index = loaded.index
            scans += try {
                Calibration.scanFolders(scanned, loaded.index)
            } catch (e: Exception) {
                return PlanResult.Unreadable(
                    "the folders of ${scanned.name} could not be listed (${e.message ?: e.javaClass.simpleName}).",
                )
            }
        }
        // The rig is first in the loop and the loop returns before reaching here unless its load
        // succeeded, so this is always the rig's own index, never one from the others.
        val indexed = index!!

        // The folders in the legacy completed folder, each with the project id its marker names.
        val legacyFolder = resolveFolder(rig.path, indexed.completedFolder)
        // Failing to list the legacy folder aborts the pass, but an unreadable or invalid marker
        // only leaves the project id null.
        val head = try {
            legacyFolder?.let { target ->
                listFolders(target).map { folder ->
                    ProjectFolder(rig, folder, folder.name, readMarker(folder))
                }
            } ?: emptyList()
        } catch (e: Exception) {
            return PlanResult.Unreadable(
                "${legacyFolder?.fileName} in ${rig.name} could not be listed (${e.message ?: e.javaClass.simpleName}).",
            )
        }
        // Only the names of the folders already in Completed\ are kept.
        val completed = SessionFolders.findDirectory(rig.path, "Completed")
            ?.let { runCatching { listFolders(it).map { folder -> folder.name } }.getOrDefault(emptyList()) }
            ?: emptyList()
        return PlanResult.Ok(
            Input(scans.first(), scans.drop(1), legacyFolder, head, completed),
            indexed,
        )
    }

    /**
     * The folder [name] under [root], or `null` when the name is blank or not allowed.
     */
    fun resolveFolder(root: Path, name: String): Path? {
        // Surrounding spaces are ignored, and a blank or unsafe name gives no folder, so there is
        // no legacy completed folder to migrate.
        val trimmed = name.trim()
        return if (trimmed.isNotEmpty() && !SessionFolders.isUnsafeName(trimmed)) {
            SessionFolders.findDirectory(root, trimmed)
        } else {
            null
        }
    }

    /**
     * Plans where each of the rig's folders without a status moves, and where the projects of its
     * legacy completed folder go.
     */
    fun planPreview(
        input: Input,
        targets: List<FolderScans.ResolvedTarget>,
        names: Map<Path, String>,
    ): Preview {
        // A group holding both hidden and visible targets is split in two: its hidden targets stay
        // with the group's key, its visible ones are found through their own keys.
        val byKey = HashMap<String, PanelGroup>()
        val groupByName = HashMap<String, PanelGroup>()
        for (group in PanelGroup.regroup(targets)) {
            // A group is split only when it holds both hidden and visible targets. Otherwise
            // resident and moved are the same group.
            val mixed = group.hiddenTargets.isNotEmpty() && group.visibleTargets.isNotEmpty()
            val resident = if (mixed) PanelGroup(group.key, group.hiddenTargets) else group
            val moved = if (mixed) PanelGroup(group.key, group.visibleTargets) else group
            byKey[group.key] = resident
            for (target in group.hiddenTargets) {
                // putIfAbsent keeps the first group that claims a key; a later group with the same
                // target key is ignored for name lookups.
                target.key?.let { groupByName.putIfAbsent(it, resident) }
            }
            for (target in group.visibleTargets) {
                target.key?.let { groupByName.putIfAbsent(it, moved) }
            }
        }
        val scan = input.rig
        val here = scan.projects.filter { it.status == null }
        // The rig's folders that are not unlinked.
        val heads = scan.projects.filter { it.status != NamedFolder.UNLINKED }
        // The group each of the rig's own unplaced folders lands in.
        val placed = here.associateWith { findTarget(names, groupByName, byKey, it, scan.links, rig = true) }
        val embodiedByKey = HashMap<String, MutableList<ProjectFolder>>()
        for ((folder, group) in placed) {
            if (group != null) {
                embodiedByKey.getOrPut(group.key) { mutableListOf() } += folder
            }
        }
        // ...and every folder, on this rig or the others, that already belongs to a group.
        for (verified in listOf(scan) + input.others) {
            for (project in verified.projects) {
                // These folders were already counted from placed above; adding them again would
                // list a folder twice and make it look occupied by itself.
                if (verified === scan && project.status == null) continue // planned above
                // The others' folders are looked up with rig = true too, so a name recorded for
                // their path also wins over their links.
                val target = findTarget(names, groupByName, byKey, project, verified.links, rig = true)
                    ?: continue
                embodiedByKey.getOrPut(target.key) { mutableListOf() } += project
            }
        }
        val plan = here.map { folder ->
            val target = placed.getValue(folder)
            if (target == null) {
                // An unmatched folder gets no target key and no link, so applying only moves it.
                Row(
                    folder, TargetKind.ACTIVE,
                    "Matched to no target — it moves to Active\\ " +
                        "and stays unlinked.",
                    refusal = renameClash(folder, folder.name, heads),
                )
            } else {
                // A target with no visible members sends the folder to Active, whatever its
                // status.
                val to = if (target.hasNoVisible) TargetKind.ACTIVE
                    else TargetKind.forStatus(target.status)
                val walk = when {
                    target.hasNoVisible -> "${target.name} is complete; Complete the project in " +
                        "Processing to archive it."
                    to == TargetKind.PLANNED -> "${target.name} is a Planned target."
                    else -> "${target.name} is an Active target."
                }
                val clash = renameClash(folder, folder.name, heads)
                val occupied = embodiedByKey[target.key].orEmpty()
                    .filter { it.path.normalize() != folder.path.normalize() }
                if (occupied.isNotEmpty()) {
                    // Another folder already belongs to this target: the move is planned, the
                    // link is left to be made by hand.
                    Row(
                        folder, to,
                        "$walk Not linked: ${occupied.joinToString(", ", transform = ::folderLabel)} " +
                            "${if (occupied.size == 1) "belongs" else "belong"} to it too — " +
                            "link one with Link folder….",
                        target.key, target.name,
                        refusal = clash,
                    )
                } else {
                val linkIn = scan.links[folder.displayName]
                // A link that already names a target or key counts as claimed. Below, a link with
                // no managed flag becomes managed only when it was not claimed.
                val claimed = linkIn?.targetKey != null || linkIn?.targetId != null
                when (val boundary = target.folderNameFor(scan.names)) {
                is FolderNaming.FolderNameResult.Refused -> Row(
                    folder, to, "$walk Its name cannot follow the target: ${boundary.reason}.",
                    target.key, target.name, linkTo(linkIn, target, manage = linkIn?.managed),
                    refusal = clash,
                )
                is FolderNaming.FolderNameResult.Named -> when {
                    // The folder already bears the target's name, apart from case.
                    CaseFolder.normalize(boundary.name) == CaseFolder.normalize(folder.name) -> Row(
                        folder, to, walk, target.key, target.name,
                        linkTo(linkIn, target, manage = linkIn?.managed ?: !claimed),
                        refusal = clash,
                    )
                    else -> {
                        // Offer the rename; it is refused when another folder already bears the
                        // target's name, and ticked by default only for a managed link.
                        val collided = ProjectNameCheck.findConflictingProject(
                            boundary.name, heads, folder.path,
                        )
                        // The rename is ticked by default only for a managed link, and never when
                        // another folder already bears the name.
                        val travels = linkIn?.managed == true && collided == null
                        Row(
                            folder, to, walk, target.key, target.name,
                            linkTo(linkIn, target, manage = false),
                            RenameOffer(
                                boundary.name, travels,
                                collided?.let { ProjectNameCheck.duplicateNameMessage(boundary.name, it) },
                            ),
                            refusal = clash,
                        )
                    }
                }
                }
                }
            }
        }
        // Projects in the legacy completed folder move to Completed\, unless a folder of that
        // name is already there.
        val completed = input.completedNames.map(CaseFolder::normalize).toHashSet()
        val archived = input.legacyCompleted.map { folder ->
            Row(
                folder, TargetKind.COMPLETED,
                "A completed project (in ${input.legacyCompletedFolder?.name}\\).",
                refusal = if (CaseFolder.normalize(folder.name) in completed) {
                    "Completed\\${folder.name} already exists. NightFront " +
                        "never moves a folder onto another, and renaming a completed project could " +
                        "lose its records — move or rename one of them by hand."
                } else {
                    null
                },
            )
        }
        // Rows for the rig's own folders come before the archived ones.
        return Preview(scan.rig, plan + archived, input.legacyCompletedFolder)
    }

    /** The visible subfolders of [folder], sorted by name regardless of case. */
    fun listFolders(folder: Path): List<Path> = Files.newDirectoryStream(folder)
        .use { stream -> stream.filter { path -> Files.isDirectory(path) && !path.name.startsWith(".") } }
        .sortedBy { path -> path.name.lowercase() }

    /**
     * Any marker result other than Valid yields null.
     */
    private fun readMarker(folder: Path): String? =
        (ProjectIdentity.readMarker(folder) as? ProjectIdentity.MarkerRead.Valid)?.marker?.projectId

    /** Plain-language wording of a folder. */
    private fun folderLabel(project: ProjectFolder): String =
        FolderScans.label(project)

    /** Why [project] cannot take [name], when another folder in [heads] already bears it. */
    private fun renameClash(project: ProjectFolder, name: String, heads: List<ProjectFolder>): String? =
        ProjectNameCheck.findConflictingProject(name, heads, project.path)
            ?.let { occupant -> ProjectNameCheck.duplicateNameMessage(name, occupant) }

    /** The link a moved folder keeps, pointed at [target]. */
    private fun linkTo(link: ProjectLink?, target: PanelGroup, manage: Boolean?): ProjectLink =
        (link ?: ProjectLink()).copy(
            targetId = target.key,
            targetKey = target.firstNonNullName(),
            managed = manage,
        )

    /**
     * Which group a folder belongs to: by the name recorded for its path when [rig] is set and
     * there is one, else by its link.
     */
    private fun findTarget(
        names: Map<Path, String>,
        byName: HashMap<String, PanelGroup>,
        byKey: HashMap<String, PanelGroup>,
        project: ProjectFolder,
        links: Map<String, ProjectLink>,
        rig: Boolean,
    ): PanelGroup? {
        val link = links[project.displayName]
        val bound = link?.targetKey?.let { byName[it] }
        if (rig) {
            // A name recorded for the path wins over the link. The link's group is kept only when
            // it carries that same key, which picks the visible half of a split group over the
            // resident half that byKey holds.
            names[project.path.normalize()]?.let { name ->
                return if (bound?.key == name) bound else byKey[name]
            }
        }
        // With no recorded name and no link, the folder belongs to no group.
        if (link == null) return null
        return bound ?: link.targetId?.let { byKey[it] }
    }

    /**
     * One line of the planned moves.
     *
     * A non-null [refusal] is a declined move: the row still shows where the folder would have
     * gone, but it is not moved. [link] holds the link the move earns.
     */
    data class Row(
        val folder: ProjectFolder,
        val to: TargetKind,
        val why: String,
        val targetKey: String? = null,
        val targetName: String? = null,
        val link: ProjectLink? = null,
        val rename: RenameOffer? = null,
        val refusal: String? = null,
    ) {
        /** The exact link to persist if this row is applied. */
        fun linkForApply(): ProjectLink? = link?.copy(managed = true)

        /**
         * Where the folder will stand. With [renamed] set, the offered name is added unless the
         * rename is refused.
         */
        fun destinationLabel(renamed: Boolean): String {
            // With no rename, or a refused one, the label is just the destination folder, e.g.
            // COMPLETED gives "Completed\".
            val name = when {
                !renamed -> ""
                rename != null && rename.refusal == null -> rename.toName
                else -> ""
            }
            return "${to.folderName}\\$name"
        }
    }

    /** A rename offered for a moved folder.
     *
     * @property refusal why the folder cannot be renamed, or `null`.
     */
    data class RenameOffer(
        val toName: String,
        /** The default answer: ticked means renamed. */
        val tickedByDefault: Boolean,
        val refusal: String?,
    )

    /** The whole plan, for counting and rendering. */
    data class Preview(
        val rig: RigFolder,
        val rows: List<Row>,
        val legacyCompletedFolder: Path?,
    ) {
        /** Exactly what applying the preview will do (refused folders are left in place). */
        val movingRows: List<Row> get() = rows.filter { it.refusal == null }

        val hasNoRows: Boolean get() = rows.isEmpty()

        /**
         * The summary button's label, counting only the rows that move.
         */
        fun moveSummary(): String = when (val n = movingRows.size) {
            // No moving rows, because there are none or all are refused, still leaves a layout to
            // adopt.
            0 -> "Adopt the layout"
            1 -> "Move 1 folder"
            else -> "Move $n folders"
        }
    }
}
