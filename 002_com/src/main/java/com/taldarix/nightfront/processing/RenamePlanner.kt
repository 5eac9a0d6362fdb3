package com.taldarix.nightfront.processing

import com.taldarix.nightfront.app.RunStatus
import java.nio.file.Path
import java.util.Locale

/**
 * Pure planner for the `.rename/` phase. Given the mosaic renames together with the project's target folders
 * ([FolderScans.ResolvedTarget]s) and the scanned frame folders it plans, per mosaic group, the panels' renames and the
 * project folders that must carry them.
 * A rename addresses a panel via its target, matched to a snapshot target by its id first, then by its panel label.
 */
object RenamePlanner {

    /**
     * The folder carries to perform, and the mosaic groups ([nothingToDo]) that get none.
     */
    data class Plan(
        val carries: List<FolderPlanItem.CarryPanels>,
        val nothingToDo: Set<String>,
    )

    /**
     * Each mosaic group ends in exactly one place: in nothingToDo, or with one CarryPanels per
     * bound folder.
     */
    fun planCarries(
        mosaics: List<MosaicRenamed>,
        targets: List<FolderScans.ResolvedTarget>,
        listing: FolderScans.Listing,
    ): Plan {
        val carries = mutableListOf<FolderPlanItem.CarryPanels>()
        val nothingToDo = mutableSetOf<String>()
        // Renames are planned per mosaic group, so the group's panels are carried together.
        for ((mosaicId, panels) in mosaics.groupBy { it.mosaicId }) {
            // The group's snapshot members.
            val group = PanelGroup(mosaicId, targets.filter { it.mosaicId == mosaicId })
            // A group without members or without a visible panel has nothing left to rename.
            if (group.members.isEmpty() || group.hasNoVisible()) {
                nothingToDo += mosaicId
                continue
            }
            // A panel is renamable only against a visible panel; one without a match is dropped.
            val visible = group.visible
            // A panel matches a visible target by id first, then by panel label. Renames that keep the name are dropped.
            val renames = panels.flatMap { it.panels }
                .mapNotNull { panel ->
                    val match = panel.targetId?.let { id -> visible.firstOrNull { it.targetId == id } }
                        ?: panel.panelLabel?.let { label -> visible.firstOrNull { it.panelLabel == label } }
                    // The new name always comes from the matched target; an unmatched panel yields
                    // nothing.
                    match?.let { PanelRename(panel.oldName, it.displayName) }
                }
                .filterNot { RunStatus.norm(it.oldName) == RunStatus.norm(it.newName) }
                .distinctBy { RunStatus.norm(it.oldName) to it.newName }
            // Every panel was unmatched or already had its target's name.
            if (renames.isEmpty()) {
                nothingToDo += mosaicId
                continue
            }
            // A folder is bound to this mosaic by its recorded project-file link: the link's target is one of the group's
            // visible targets, or the link names this mosaic's key.
            val targetIds = visible.mapNotNull { it.targetId }.toSet()
            // Primary comes first, so when two scans hold the same normalized path, the primary's
            // folder is the one kept.
            val folders = (listOf(listing.primary) + listing.secondaries)
                .flatMap { scan ->
                    scan.projects.filter { folder ->
                        val link = scan.links[folder.displayName] ?: return@filter false
                        (link.targetId != null && link.targetId in targetIds) || link.targetKey == mosaicId
                    }
                }
                .distinctBy { it.path.normalize() }
            if (folders.isEmpty()) {
                nothingToDo += mosaicId
                continue
            }
            // Lists every visible target's name, renamed or not.
            val newNames = visible.map { it.displayName }
            for (folder in folders) {
                carries.add(FolderPlanItem.CarryPanels(mosaicId, group.name(), folder, renames, newNames))
            }
        }
        return Plan(carries, nothingToDo)
    }

    /**
     * The merge entries the renames add: each classified old name merges into its new name.
     */
    fun toNames(renames: List<PanelRename>): ProjectObjectNames = ProjectObjectNames(
        mergeInto = renames.mapNotNull { r -> ProjectObjectNames.toKey(r.oldName)?.let { it to r.newName } }.toMap(),
    )

    fun mergeRenames(names: ProjectObjectNames, renames: List<PanelRename>): ProjectObjectNames {
        // If two renames share a normalized old name, the later one wins.
        val byOld = renames.associate { RunStatus.norm(it.oldName) to it.newName }
        // Merge targets that name a renamed panel are rewritten to its new name.
        val mergeInto = names.mergeInto.mapValues { (_, value) -> byOld[RunStatus.norm(value)] ?: value }
        // Mutual exclusion: a renamed object carries its new name as merge-table value. Drop any skip/separate entry naming it.
        val renamed = renames.mapNotNull { ProjectObjectNames.toKey(it.oldName) }.toSet()
        // Lowercasing with Locale.ROOT keeps the match independent of the default locale.
        val separate = names.separate.filter { it.lowercase(Locale.ROOT) !in renamed }
        val skip = names.skip.filter { it.lowercase(Locale.ROOT) !in renamed }
        // On map plus the right side wins, so a rename's entry replaces an existing merge entry
        // with the same key.
        return ProjectObjectNames(mergeInto = mergeInto + toNames(renames).mergeInto, separate = separate, skip = skip)
    }

    /**
     * Rewrite master records whose target was renamed to its new name. Both ends of a rename are normalized with the
     * formatter, and every record of a renamed target is rewritten.
     */
    fun applyRenamesToLights(lights: StackedLights, renames: List<PanelRename>): StackedLights {
        val formatter = FrameNameFormatter
        // A rename where either name fails to normalize is skipped. For a repeated old name the
        // later rename wins.
        val byTarget = renames.mapNotNull { r ->
            val old = formatter.normalizeFilter(r.oldName) ?: return@mapNotNull null
            val new = formatter.normalizeFilter(r.newName) ?: return@mapNotNull null
            old to new
        }.toMap()
        // With no usable rename the input is returned unchanged.
        if (byTarget.isEmpty()) return lights
        return lights.copy(masters = lights.masters.map { record ->
            val target = record.unit.target ?: return@map record
            // The record's target is looked up exactly as stored, so only targets already in the
            // formatter's normalized form are rewritten.
            byTarget[target]?.let { renamed -> record.copy(unit = record.unit.copy(target = renamed)) } ?: record
        })
    }

    /**
     * Rebase master record paths onto the post-move folder paths. [movedPaths] maps each pre-move absolute folder path to
     * its post-move path; master paths are stored relative to [projectDir], so they are resolved against it, swapped into
     * the new path, and stored relative again. A path that cannot be resolved or rebased is kept.
     */
    fun rebasePaths(lights: StackedLights, projectDir: Path, movedPaths: Map<Path, Path>): StackedLights {
        if (movedPaths.isEmpty()) return lights
        // Keys of movedPaths are compared with the absolute, normalized resolved path. A failure
        // to resolve, or no entry, keeps the stored path.
        return lights.copy(masters = lights.masters.map { record ->
            record.copy(paths = record.paths.map { p ->
                runCatching { StackedMasterRecord.resolvePath(projectDir, p).toAbsolutePath().normalize() }.getOrNull()
                    ?.let(movedPaths::get)?.let { StackedMasterRecord.relativePath(projectDir, it) } ?: p
            })
        })
    }
}
