package com.taldarix.nightfront.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.nio.file.Path

/** An entry of the projects catalog. */
sealed interface CatalogEntry {
    /** The project folder of a completed target; [contact] is the target's id. */
    data class Completed(val contact: String?, val folderPath: Path) : CatalogEntry
}

/**
 * A config's processing projects as the Processing screen last scanned them, each with the status
 * of the target it was matched to.
 */
class ProjectCatalog(private val state: AnalysisState) {
    var projects: List<ProjectView> by mutableStateOf(emptyList())

    /** The project of the target named [name] (else the folder of that name), or null. */
    fun projectNamed(name: String): ProjectView? =
        projects.firstOrNull { it.targetLabel == name } ?: projects.firstOrNull { it.folder.name == name }

    private fun targetOf(project: ProjectView) =
        project.targetLabel?.let { key -> state.targets.firstOrNull { (it.mosaicId ?: it.name) == key } }

    /** Completed when its target is; else its target's category; Unlinked without a target. */
    fun statusOf(project: ProjectView): ProjectStatus {
        val target = targetOf(project)
        return if (target?.completedAtUtc != null) ProjectStatus.COMPLETED else ProjectStatusFilter.statusOf(target?.category)
    }

    /** The projects of completed targets. */
    val completedTargets: List<CatalogEntry.Completed>
        get() = projects.filter { statusOf(it) == ProjectStatus.COMPLETED }
            .map { CatalogEntry.Completed(targetOf(it)?.targetId, it.folder.path) }
}
