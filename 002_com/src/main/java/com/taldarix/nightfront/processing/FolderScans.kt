package com.taldarix.nightfront.processing

import java.nio.file.Path

/**
 * The folder scans of the rigs being answered for, and the folder plans built from them.
 */
object FolderScans {
    /** Plans the folders of [targets]; nothing when the primary rig is not managed. */
    fun planFolders(
        targets: List<Target>,
        listing: Listing,
        overrides: Map<Path, String>,
    ): List<FolderPlanItem> {
        // An unmanaged primary rig gets no folder plans, whatever the overrides.
        if (!listing.primaryManaged) {
            return emptyList()
        }
        // This overrides-free planner always yields the baseline. It also does the planning itself
        // when there are no overrides, so a second planner is built only when overrides exist.
        val planner = FolderPlanner(targets, listing, emptyMap())
        val baseline = planner.baseline()
        // The baseline always comes from the planner without overrides.
        return (if (overrides.isEmpty()) planner else FolderPlanner(targets, listing, overrides)).plan(baseline)
    }

    /** Plans the restores of [uncompleted]; an empty plan when there are none or the primary rig is not managed. */
    fun planRestores(
        uncompleted: List<Uncompleted>,
        targets: List<Target>,
        listing: Listing,
    ): RestorePlan {
        // Both conditions must hold, otherwise an empty plan is returned.
        if (uncompleted.isNotEmpty() && listing.primaryManaged) {
            return FolderPlanner(targets, listing, emptyMap()).restoreUncompleted(uncompleted)
        }
        return RestorePlan()
    }

    /** Plans the folders of [deleted]; nothing when there are none or the primary rig is not managed. */
    fun planDeleted(
        deleted: List<Deleted>,
        targets: List<Target>,
        listing: Listing,
    ): List<FolderPlanItem.SetAside> {
        if (deleted.isNotEmpty() && listing.primaryManaged) {
            return FolderPlanner(targets, listing, emptyMap()).restoreDeleted(deleted)
        }
        return emptyList()
    }

    /**
     * A folder's path for display: its rig's name, then its path below the rig joined with backslashes,
     * or its status folder's name and its own name when it does not lie below the rig.
     */
    fun describe(folder: ProjectFolder): String {
        // relativize throws when the two paths cannot be related, for example one absolute and one
        // relative. That case falls back to the status-based form.
        val relative = runCatching { folder.rig.path.relativize(folder.path) }.getOrNull()
        // A rig "A" at /r with folder /r/lib/M31 gives "A\lib\M31". A folder outside /r with status
        // Active, named "M42", gives "A\Active\M42".
        val below =
            relative?.takeIf { it.nameCount > 0 && !it.startsWith("..") }?.joinToString("\\")
                ?: ((folder.status?.let { "${it.folderName}\\" } ?: "") + folder.name)
        // Backslashes are used whatever the platform's own separator is.
        return folder.rig.name + "\\" + below
    }

    /** A library target, with the mosaic it belongs to if any. */
    data class Target(
        val targetId: String?,
        val displayName: String,
        val mosaicId: String?,
        val mosaicName: String?,
        val category: String,
        val completed: Boolean,
        val panelLabel: String?,
        /** The lights its folders hold, where a scan counted them. */
        val lightsCount: Int? = null,
    ) {
        /** The mosaic's id, or the display name when the target has no mosaic. */
        val groupKey: String
            get() = mosaicId ?: displayName

        /** A completed panel is hidden from its mosaic's renames. */
        val isHidden: Boolean get() = completed

        /** The name its mosaic's folder takes; [fallbackName] for a target of its own. */
        val name: String? get() = mosaicName
        val fallbackName: String get() = displayName

        /** The id of the target project its folder links to. */
        val projectId: String? get() = targetId
        val statusName: String get() = category
    }

    /** A target as the folder plan resolves it from the tab's config. */
    typealias ResolvedTarget = Target

    /** The scan of one rig. */
    data class RigListing(
        /** The rig's layout facts. */
        val layout: InboxRouting.RigLayout,
        /** The project folders listed for the rig, with their project ids. */
        val projects: List<ProjectFolder>,
        /** The project links, resolved against the listed folders. */
        val links: Map<String, ProjectLink>,
        /** The folders of its completed target. */
        val completed: List<ProjectFolder>,
    ) {
        /** The rig these facts describe. */
        val rig: RigFolder
            get() = layout.rig
    }

    /** The listings of the primary rig and its secondaries, and whether the primary rig is managed. */
    data class Listing(val primary: RigListing, val primaryManaged: Boolean, val secondaries: List<RigListing>)

    /** A target deleted from the library. */
    data class Deleted(val targetId: String?, val groupKey: String, val label: String)

    /** Targets of one group that are no longer completed. */
    data class Uncompleted(val targetIds: List<String>, val groupKey: String, private val label: String)

    /** The folder restores planned for uncompleted targets. */
    data class RestorePlan(
        val restores: List<FolderPlanItem.Restore> = emptyList(),
        val settled: List<Uncompleted> = emptyList(),
        val notes: List<String> = emptyList(),
    )
}
