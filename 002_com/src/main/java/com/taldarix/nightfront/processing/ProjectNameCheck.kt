package com.taldarix.nightfront.processing

import java.nio.file.Path

/**
 * The rig-wide uniqueness rule for project names: a name can be used only once
 * across the rig's Active and Planned projects.
 */
object ProjectNameCheck {

    /**
     * The rig's linked projects — the namespace a new name has to be free in.
     * Unlinked folders are left out.
     */
    fun listLinkedProjects(layout: InboxRouting.RigLayout): List<ProjectFolder> =
        listEntries(layout.rig, layout.libraryFolder, layout.completedFolder, layout.folderLayout)
            .filter { it.status != FolderState.UNLINKED }

    /**
     * The project, if any, that [name] would collide with. Names are compared
     * after case folding. The subject is excluded by its path, not by name, so a
     * name can always be re-submitted unchanged.
     */
    fun findConflictingProject(
        name: String,
        projects: List<ProjectFolder>,
        excludingPath: Path?,
    ): ProjectFolder? {
        // Only the candidate is trimmed; existing names are folded as stored. So " Orion " matches
        // a project named "orion".
        val key = CaseFolder.normalize(name.trim())
        // With no excludingPath, subject is null, no project path equals it, and every project
        // takes part in the comparison.
        val subject = excludingPath?.normalize()
        return projects.firstOrNull { project ->
            CaseFolder.normalize(project.name) == key && project.path.normalize() != subject
        }
    }

    /**
     * Where a conflicting project stands, in the form `Active\ of <rig>`, or
     * just the rig's name when the project has no status.
     */
    fun describeLocation(project: ProjectFolder): String =
        project.status?.let { state -> "${state.folderName}\\ of ${project.rig.name}" } ?: project.rig.name

    /** The refusal message for [name] colliding with [collidesWith]. */
    fun duplicateNameMessage(name: String, collidesWith: ProjectFolder): String =
        "${name.trim()} is already a project in ${describeLocation(collidesWith)} — a name can be " +
            "used only once across the rig's Active and Planned projects. Rename one of them first."

    /**
     * The whole check: the conflict message, the reason the check could not
     * run, or null when the name is free.
     */
    fun conflictMessage(
        name: String,
        layout: InboxRouting.RigLayout,
        excludingPath: Path? = null,
    ): String? {
        // A listing failure returns a message instead of null, so a name the check could not run
        // on is never reported as free. Only Exception is caught.
        val projects = try {
            listLinkedProjects(layout)
        } catch (e: Exception) {
            return "the projects in ${layout.rig.name} could not be listed " +
                "(${e.message ?: e::class.simpleName}), so ${name.trim()} could not be checked " +
                "against them"
        }
        // firstOrNull means only the first conflicting project in list order is named, even if
        // several share the name.
        return findConflictingProject(name, projects, excludingPath)?.let { duplicateNameMessage(name, it) }
    }
}
