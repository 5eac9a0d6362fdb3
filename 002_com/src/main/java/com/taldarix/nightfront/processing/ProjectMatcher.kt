/*
 * Assigns each project folder a target key by trying, in a fixed order, a known target id, the
 * object names in its frame headers, the folder's own name, and then a manual override.
 * matchProjects builds the lookup maps once and runs matchFolder for each folder, so the results
 * keep the input order. The two helpers at the end then find other folders that resolved to the
 * same key.
 */
package com.taldarix.nightfront.processing

import com.taldarix.nightfront.app.RunStatus

object ProjectMatcher {

    enum class MatchKind { TARGET_ID, OBJECT, FOLDER_NAME, OVERRIDE, UNMATCHED }

    data class TargetRef(
        val displayName: String,
        val mosaicId: String? = null,
        val mosaicName: String? = null,
        val category: String,
        val enabled: Boolean,
        val targetId: String? = null,
        val completed: Boolean = false,
    ) {
        /**
         * This is the key a match reports: the mosaic id when one is set, otherwise the display
         * name.
         */
        val effectiveId: String get() = mosaicId ?: displayName
    }

    data class ProjectMatch(
        val folder: ProjectFolder,
        val targetKey: String?,
        val how: MatchKind,
        val candidateTargets: List<String>,
    )

    fun matchProjects(
        projects: List<ProjectFolder>,
        framesByProject: Map<ProjectFolder, List<FrameHeader>>,
        targets: List<TargetRef>,
        overrides: Map<ProjectFolder, String>,
        targetIdByProject: Map<ProjectFolder, String>,
    ): List<ProjectMatch> {
        // First target wins for a duplicated target id.
        val byId = buildMap {
            for (t in targets) {
                t.targetId?.let { putIfAbsent(it, t) }
            }
        }
        /**
         * Unlike byId and byKey, which keep the first target, this map keeps the last target among
         * those with the same collapsed display name.
         */
        val byDisplayName = targets.associateBy { RunStatus.collapseWhitespace(it.displayName) }
        val byKey = LinkedHashMap<String, TargetRef>()
        for (t in targets) {
            // Display names and mosaic names share one lowercase key space, and a mosaic name
            // never displaces a key that an earlier entry already claimed.
            byKey.putIfAbsent(normalizeKey(t.displayName), t)
            t.mosaicName?.let { byKey.putIfAbsent(normalizeKey(it), t) }
        }
        return projects.map { project ->
            matchFolder(project, framesByProject[project] ?: emptyList(),
                targetIdByProject[project]?.let { byId[it] }, byDisplayName, byKey, overrides)
        }
    }

    private fun matchFolder(
        project: ProjectFolder,
        frames: List<FrameHeader>,
        target: TargetRef?,
        byDisplayName: Map<String, TargetRef>,
        byKey: Map<String, TargetRef>,
        overrides: Map<ProjectFolder, String>,
    ): ProjectMatch {
        // Blank names are dropped, and the rest are collapsed, de-duplicated and sorted, so frame
        // order does not change the result.
        val objectNames = frames.mapNotNull { it.objectName?.trim()?.takeIf { s -> s.isNotEmpty() } }
            .map { RunStatus.collapseWhitespace(it) }
            .distinct().sorted()

        if (target != null) {
            return ProjectMatch(project, target.effectiveId, MatchKind.TARGET_ID, objectNames)
        }
        // Each distinct object name casts one vote, and several names can vote for the same
        // target.
        val candidates = objectNames.mapNotNull { byDisplayName[it]?.effectiveId }
        if (candidates.isNotEmpty()) {
            val counts = candidates.groupingBy { it }.eachCount()
            // The target with the most votes wins, and ties go to the alphabetically first key:
            // for example, counts {B=2, A=2, C=1} pick A.
            val best = counts.entries.sortedWith(compareByDescending<Map.Entry<String, Int>> { it.value }
                .thenBy { it.key }).first().key
            return ProjectMatch(project, best, MatchKind.OBJECT, objectNames)
        }
        byKey[normalizeKey(project.name)]?.let {
            return ProjectMatch(project, it.effectiveId, MatchKind.FOLDER_NAME, objectNames)
        }
        // An override is consulted only after the folder-name lookup fails, so it never replaces
        // an automatic match.
        overrides[project]?.let {
            return ProjectMatch(project, it, MatchKind.OVERRIDE, objectNames)
        }
        return ProjectMatch(project, null, MatchKind.UNMATCHED, objectNames)
    }

    private fun normalizeKey(s: String): String = RunStatus.collapseWhitespace(s).lowercase()

    fun sameTargetFolderNames(match: ProjectMatch, matches: List<ProjectMatch>): List<String> =
        findSameTargetFolders(match, matches).map { it.name }

    // Other folders (by normalized path) matched to the same target key.
    fun findSameTargetFolders(match: ProjectMatch, matches: List<ProjectMatch>): List<ProjectFolder> {
        // An unmatched folder has no siblings.
        val key = match.targetKey ?: return emptyList()
        val path = match.folder.path.normalize()
        // Folders are compared by normalized path, so the match itself and any other entry for the
        // same path are excluded.
        return matches.filter { it.folder.path.normalize() != path && it.targetKey == key }
            .map { it.folder }
    }
}
