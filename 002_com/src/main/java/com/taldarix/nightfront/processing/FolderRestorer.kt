package com.taldarix.nightfront.processing

import java.nio.file.Files
import java.nio.file.Path

/**
 * Carries out folder plans on disk: creates, moves and renames project folders, and records each
 * moved folder's link to its target in its rig's index.
 */
class FolderRestorer(val indexLoader: IndexLoader = IndexLoader(RigIndexStore::load)) {
    /** Reads a rig's index. */
    fun interface IndexLoader {
        fun loadIndex(rig: RigFolder): ProcessingIndexLoad
    }

    /** What a plan run did: each action carried out, each that failed with why, and what it leaves to the user. */
    data class RunSummary(
        val done: List<String> = emptyList(),
        val failed: List<String> = emptyList(),
        val notices: List<String> = emptyList(),
    )

    /** The outcome of restoring one archived project folder. */
    sealed interface RestoreResult {
        data class Restored(val item: FolderPlanItem.RestoreArchived, val to: Path) : RestoreResult

        data class Failed(val item: FolderPlanItem.RestoreArchived, val reason: String) : RestoreResult
    }

    /**
     * Plans [rigs]' folders for [targets] (with the folders [destinationByDate] assigns to a target key,
     * the folders of [deletedTargets] set aside and those of [uncompletedTargets] brought back out of
     * Completed\) and carries the plan out; notices are handed back untouched.
     */
    fun runPlan(
        targets: List<FolderScans.Target>,
        rigs: Calibration.ServingRigs,
        destinationByDate: Map<Path, String>,
        deletedTargets: List<FolderScans.Deleted>,
        mosaicCorrectedDeleted: List<MosaicRenamed>,
        uncompletedTargets: List<FolderScans.Uncompleted>,
    ): RunSummary {
        val listing = when (val input = Calibration.buildInput(rigs, indexLoader::loadIndex)) {
            is Calibration.ProcessingInput.Unreadable -> return RunSummary(failed = listOf(input.reason))
            is Calibration.ProcessingInput.Ok -> input.listing
        }
        val restores = FolderScans.planRestores(uncompletedTargets, targets, listing)
        val items = planCarries(mosaicCorrectedDeleted, targets, listing) + FolderScans.planFolders(targets, listing, destinationByDate) +
            FolderScans.planDeleted(deletedTargets, targets, listing) + restores.restores
        val links = mutableMapOf<String, ProjectLink>()
        val done = mutableListOf<String>()
        val failed = mutableListOf<String>()
        for (item in items.filterIsInstance<FolderPlanItem.PlanAction>()) {
            try {
                apply(item, listing.primary.layout, links)
                done += item.describe()
            } catch (e: Exception) {
                failed += "${item.describe()} ${e.message ?: e::class.simpleName}"
            }
        }
        if (links.isNotEmpty()) {
            val rig = listing.primary.rig
            val load = indexLoader.loadIndex(rig)
            val error = load.message ?: RigIndexStore.saveIndex(rig, load.index.copy(projects = load.index.projects + links))
            error?.let { failed += "the links of ${rig.name}'s folders could not be recorded ($it)." }
        }
        return RunSummary(done, failed, items.filterIsInstance<FolderPlanItem.PlanNotice>().map { it.describe() } + restores.notes)
    }

    /** The panel renames of [mosaics] that a folder of theirs still has to carry out. */
    fun planCarries(mosaics: List<MosaicRenamed>, targets: List<FolderScans.Target>, listing: FolderScans.Listing) =
        RenamePlanner.planCarries(mosaics, targets, listing).carries.filter { panelFolders(it).isNotEmpty() }

    /** The folders below [item]'s project folder named after a renamed panel, deepest first, each with its new name. */
    private fun panelFolders(item: FolderPlanItem.CarryPanels): List<Pair<Path, String>> =
        Files.walk(item.folder.path).use { paths -> paths.filter { Files.isDirectory(it) && it != item.folder.path }.toList() }
            .mapNotNull { dir -> item.renames.firstOrNull { FileNameSanitizer.sameFileName(dir.fileName.toString(), it.oldName) }?.let { dir to it.newName } }
            .sortedByDescending { it.first.nameCount }

    /**
     * What adopting the managed layout did: [label] for the log, [failure] when a folder could not move or the
     * layout could not be recorded, [sameLayout] when no project is left outside the status folders, [needsReload]
     * when a folder moved.
     */
    data class AdoptOutcome(val label: String, val failure: String?, val sameLayout: Boolean, val needsReload: Boolean)

    /**
     * Adopts the managed layout in [layout]'s rig: moves each of [managedPaths] into the folder [pathMap] maps it to,
     * under the name [renames] gives it (else its own), deletes the [removals] left empty, and records the managed
     * layout in the rig's index once every folder of [pathMap] has moved.
     */
    fun restore(
        layout: InboxRouting.RigLayout,
        managedPaths: Set<Path>,
        renames: Map<Path, String>,
        removals: List<Path>,
        pathMap: Map<Path, Path>,
    ): AdoptOutcome {
        val failed = mutableListOf<String>()
        var moved = 0
        for ((from, parent) in pathMap.filterKeys { it in managedPaths }) {
            val name = renames[from] ?: from.fileName.toString()
            try {
                Files.move(from, Files.createDirectories(parent).resolve(name))
                moved++
            } catch (e: Exception) {
                failed += "${from.fileName} could not move to ${parent.fileName}\\$name (${e.message ?: e::class.simpleName})"
            }
        }
        removals.filter { dir -> Files.isDirectory(dir) && Files.list(dir).use { it.findAny().isEmpty } }.forEach(Files::delete)
        val whole = failed.isEmpty() && pathMap.keys.all { it in managedPaths }
        if (whole) {
            val load = indexLoader.loadIndex(layout.rig)
            (load.message ?: RigIndexStore.saveIndex(layout.rig, load.index.copy(folderLayout = "managed")))
                ?.let { failed += "the managed layout of ${layout.rig.name} could not be recorded ($it)" }
        }
        return AdoptOutcome("${layout.rig.name}: $moved project folder(s) moved into the managed layout.",
            failed.takeIf { it.isNotEmpty() }?.joinToString("; ", postfix = "."), whole && failed.isEmpty(), moved > 0)
    }

    /** Moves [item]'s folder back under its parent, unless a folder of its name already stands there or among [rigs]. */
    fun restoreArchived(item: FolderPlanItem.RestoreArchived, rigs: List<ProjectFolder>): RestoreResult {
        val to = item.parent.resolve(item.folder.name)
        if (Files.exists(to) || rigs.any { it.path.normalize() == to.normalize() }) {
            return RestoreResult.Failed(item, "${item.parent.fileName}\\${item.folder.name} already exists.")
        }
        Files.createDirectories(item.parent)
        Files.move(item.folder.path, to)
        return RestoreResult.Restored(item, to)
    }

    /** Carries out [item] in [layout]'s rig, noting the link of each folder it places under the folder's project id. */
    private fun apply(item: FolderPlanItem.PlanAction, layout: InboxRouting.RigLayout, links: MutableMap<String, ProjectLink>) {
        fun under(state: FolderState, name: String) = SessionFolders.resolveOutputPath(layout.rig, layout.folderLayout, state).resolve(name)
        fun move(folder: ProjectFolder, to: Path): ProjectFolder {
            Files.createDirectories(to.parent)
            Files.move(folder.path, to)
            return folder.copy(path = to, name = to.fileName.toString())
        }
        fun link(folder: ProjectFolder, link: ProjectLink) {
            val resolved = ProjectIdentity.resolveFolders(listOf(folder), mintMissing = true).getValue(folder)
            links[folder.id ?: resolved.projectId ?: error("it has no project id (${resolved.problem}).")] = link
        }
        when (item) {
            is FolderPlanItem.Create -> {
                val dir = under(item.status, item.name)
                Files.createDirectories(dir.parent)
                link(ProjectFolder(item.rig, Files.createDirectory(dir), item.name), item.link)
            }
            is FolderPlanItem.Move -> link(move(item.folder, under(item.toStatus, item.folder.name)), item.link)
            is FolderPlanItem.Rename -> link(move(item.folder, under(item.toStatus, item.toName)), item.link)
            is FolderPlanItem.Adopt -> link(item.toStatus?.let { move(item.folder, under(it, item.folder.name)) } ?: item.folder, item.link)
            is FolderPlanItem.Relink -> link(item.folder, item.link)
            is FolderPlanItem.SetAside -> link(item.toStatus?.let { move(item.folder, under(it, item.toName)) } ?: item.folder, item.link)
            is FolderPlanItem.Restore -> link(move(item.folder, under(item.toStatus, item.folder.name)), item.link)
            is FolderPlanItem.RestoreArchived -> move(item.folder, item.parent.resolve(item.folder.name))
            is FolderPlanItem.CarryPanels -> panelFolders(item).forEach { (dir, name) ->
                Files.move(dir, dir.resolveSibling(FileNameSanitizer.sanitizeWithFallback(name) ?: error("$name makes no folder name.")))
            }
            is FolderPlanItem.Migrate -> error("NightFront does not carry this out by itself.")
        }
    }
}
