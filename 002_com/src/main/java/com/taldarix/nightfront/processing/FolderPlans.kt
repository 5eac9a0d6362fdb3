package com.taldarix.nightfront.processing

import java.nio.file.Path

/**
 * Plans the primary rig's project folders against the library's targets: each open target group gets
 * one folder, named after the group, in the status folder of its category. A folder belongs to a group
 * by its link, or by the group [overrides] names for its path; a group with no folder adopts the one
 * bearing its name, else gets a new one.
 */
class FolderPlanner(
    private val targets: List<FolderScans.Target>,
    private val listing: FolderScans.Listing,
    private val overrides: Map<Path, String>,
) {
    private val primary = listing.primary

    /** The targets not completed, by group, in first-seen order. */
    private val open = targets.filter { !it.completed }.groupBy { it.groupKey }

    /** The group of [targets] that [link] names: by a member's id, else by the group key. */
    private fun groupOf(link: ProjectLink?, groups: Map<String, List<FolderScans.Target>>): String? = link?.let { l ->
        groups.entries.firstOrNull { (key, members) ->
            (l.targetId != null && members.any { it.targetId == l.targetId }) || l.targetKey == key
        }?.key
    }

    /** Each of the primary rig's folders with the open group its link names, or null. */
    fun baseline(): Map<ProjectFolder, String?> =
        primary.projects.associateWith { groupOf(primary.links[it.displayName], open) }

    /** The plan over [baseline], a folder's group replaced wherever [overrides] names one for its path. */
    fun plan(baseline: Map<ProjectFolder, String?>): List<FolderPlanItem> {
        val owner = baseline.mapValues { (folder, key) -> overrides[folder.path] ?: key }
        val items = mutableListOf<FolderPlanItem>()
        val adopted = mutableSetOf<ProjectFolder>()
        for ((key, members) in open) {
            val first = members.first()
            val name = first.mosaicName ?: first.displayName
            val status = if (first.category == FolderState.PLANNED.name) FolderState.PLANNED else FolderState.ACTIVE
            val link = ProjectLink(targetKey = key, targetId = first.targetId, managed = true)
            val owned = owner.filterValues { it == key }.keys.toList()
            val folderName = when (val named = FolderNameValidator.validate(name, primary.layout)) {
                is FolderNameValidator.FolderNameResult.Named -> named.name
                is FolderNameValidator.FolderNameResult.Refused -> {
                    items += FolderPlanItem.Conflict(key, FolderPlanItem.ConflictKind.NAME_REFUSED, owned, named.reason)
                    continue
                }
            }
            if (owned.size > 1) {
                items += FolderPlanItem.Conflict(key, FolderPlanItem.ConflictKind.TWO_FOLDERS, owned,
                    "${owned.joinToString(" and ", transform = FolderScans::describe)} all belong to $name; unlink all but one.")
                continue
            }
            val folder = owned.singleOrNull()
            if (folder == null) {
                val byName = primary.projects.filter { owner[it] == null && it.name.equals(folderName, ignoreCase = true) }
                val completed = primary.completed.filter { groupOf(primary.links[it.displayName], open) == key }
                val elsewhere = listing.secondaries.flatMap { rig -> rig.projects.filter { groupOf(rig.links[it.displayName], open) == key } }
                items += when {
                    byName.size == 1 -> FolderPlanItem.Adopt(key, name, byName[0], status.takeIf { it != byName[0].status }, link)
                    byName.size > 1 -> FolderPlanItem.Ask(key, name, byName.map { FolderPlanItem.Candidate(it, FolderPlanItem.ConflictReason.NAME) })
                    completed.isNotEmpty() -> FolderPlanItem.Elsewhere(key, name, completed[0], FolderPlanItem.FolderLocation.COMPLETED)
                    elsewhere.isNotEmpty() -> FolderPlanItem.Elsewhere(key, name, elsewhere[0], FolderPlanItem.FolderLocation.SECONDARY_RIG)
                    else -> FolderPlanItem.Create(key, name, primary.rig, status, folderName, link)
                }
                adopted += byName
                continue
            }
            val taken = primary.projects.any { it != folder && it.status == status && it.name.equals(folderName, ignoreCase = true) }
            when {
                folder.status == null -> items += FolderPlanItem.Elsewhere(key, name, folder, FolderPlanItem.FolderLocation.RIG_ROOT)
                baseline[folder] != key -> items += FolderPlanItem.Adopt(key, name, folder, status.takeIf { it != folder.status }, link)
                folder.name != folderName && taken -> items += FolderPlanItem.Conflict(key, FolderPlanItem.ConflictKind.NAME_TAKEN,
                    listOf(folder), "${FolderScans.describe(folder)} cannot be renamed to $folderName for $name: that name is taken.")
                folder.name != folderName -> items += FolderPlanItem.Rename(key, name, folder, status, folderName, link)
                folder.status != status -> items += FolderPlanItem.Move(key, name, folder, status, link)
                primary.links[folder.displayName]?.targetId != link.targetId -> items += FolderPlanItem.Relink(key, name, folder, link)
            }
        }
        // A folder that names no target, and that no group adopts, is left where it is; one in Unlinked\ was set there.
        primary.projects.filter { it !in adopted && it.status != FolderState.UNLINKED && primary.links[it.displayName]?.targetKey == null && owner[it] == null }
            .forEach { items += FolderPlanItem.Unlinked(it) }
        return items
    }

    /** Moves each group of [uncompleted] back out of Completed\ to Active\, where a folder of it stands there. */
    fun restoreUncompleted(uncompleted: List<FolderScans.Uncompleted>): FolderScans.RestorePlan {
        val restores = mutableListOf<FolderPlanItem.Restore>()
        val settled = mutableListOf<FolderScans.Uncompleted>()
        val notes = mutableListOf<String>()
        for (group in uncompleted) {
            val members = targets.filter { it.groupKey == group.groupKey || it.targetId in group.targetIds }
            val name = members.firstOrNull()?.let { it.mosaicName ?: it.displayName } ?: group.groupKey
            val folders = primary.completed.filter { groupOf(primary.links[it.displayName], mapOf(group.groupKey to members)) != null }
            if (folders.isEmpty()) {
                notes += "$name is planned again, but no folder of it is in Completed\\."
                continue
            }
            folders.forEach { restores += FolderPlanItem.Restore(group, group.groupKey, name, it, FolderState.ACTIVE, primary.links.getValue(it.displayName)) }
            settled += group
        }
        return FolderScans.RestorePlan(restores, settled, notes)
    }

    /** Sets each folder of a [deleted] target aside into Unlinked\, or only unlinks it where it stands outside the status folders. */
    fun restoreDeleted(deleted: List<FolderScans.Deleted>): List<FolderPlanItem.SetAside> = deleted.flatMap { target ->
        val members = listOf(FolderScans.Target(target.targetId, target.label, null, null, "", false, null))
        primary.projects.filter { groupOf(primary.links[it.displayName], mapOf(target.groupKey to members)) != null }.map { folder ->
            val link = ProjectLink.withTarget(primary.links[folder.displayName], null, null)
            val toStatus = folder.status?.takeIf { it != FolderState.UNLINKED }?.let { FolderState.UNLINKED }
            val taken = primary.projects.filter { it.status == FolderState.UNLINKED }.map { it.name.lowercase() }.toSet()
            val toName = generateSequence(1) { it + 1 }.map { if (it == 1) folder.name else "${folder.name}_$it" }
                .first { toStatus == null || it.lowercase() !in taken }
            FolderPlanItem.SetAside(target, folder, toStatus, toName, link)
        }
    }
}
