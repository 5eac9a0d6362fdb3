package com.taldarix.nightfront.ui

import com.taldarix.nightfront.app.SessionConfig
import com.taldarix.nightfront.processing.FolderScans
import com.taldarix.nightfront.processing.FrameHeader
import com.taldarix.nightfront.processing.ProjectFolder
import com.taldarix.nightfront.processing.ProjectMatcher
import com.taldarix.nightfront.processing.ProjectMatcher.TargetRef
import java.nio.file.Path

/**
 * Maps scanned project folders to session targets.
 */
object TargetMapper {
    data class ScannedFolder(
        val folder: ProjectFolder,
        val lights: List<FrameHeader>,
        val linkedTargetKey: String?,
        val linkedTargetId: String?,
    )

    /**
     * Resolves each session target to a display name: its own non-blank name, else the name
     * found in [names] for its target id. Targets without a name are skipped.
     */
    fun resolveTargets(
        config: SessionConfig,
        names: Map<String, String>,
    ): List<FolderScans.ResolvedTarget> =
        config.targets.mapNotNull { target ->
            val name = target.name?.takeIf { it.isNotBlank() }
                ?: target.targetId?.let(names::get)
            /**
             * A blank own name counts as missing, and the id lookup runs instead. Targets with
             * neither name nor id name are dropped.
             */
            FolderScans.ResolvedTarget(
                key = target.targetId,
                displayName = name ?: return@mapNotNull null,
                mosaicId = target.mosaicId,
                mosaicName = target.mosaicName,
                category = target.category.name,
                complete = target.completedAtUtc != null,
                panelLabel = target.panelLabel,
            )
        }

    /** Enabled state is looked up by target id, then by name, and defaults to true. */
    fun buildTargetSpecs(
        config: SessionConfig,
        resolved: List<FolderScans.ResolvedTarget>,
    ): List<TargetRef> {
        // If ids repeat, toMap keeps the last entry. Targets with no id are left out.
        val enabledById = config.targets.mapNotNull { it.targetId?.to(it.enabled) }.toMap()
        val enabledByName = config.targets.mapNotNull { it.name?.to(it.enabled) }.toMap()
        return resolved.map { t ->
            val enabled = t.key?.let(enabledById::get)
                ?: t.displayName?.let(enabledByName::get)
                ?: true
            TargetRef(t.displayName, t.mosaicId, t.mosaicName, t.category, enabled, t.key)
        }
    }

    /** Matches the scanned folders to targets, returning normalized folder path -> target key. */
    fun buildFolderMap(
        folders: List<ScannedFolder>,
        targets: List<TargetRef>,
    ): Map<Path, String> {
        // With no folders, the matcher is never called.
        if (folders.isEmpty()) return emptyMap()
        val matches = ProjectMatcher.matchProjects(
            folders = folders.map { it.folder },
            frames = folders.associate { it.folder to it.lights },
            targets = targets,
            projectTargetKeys = folders.mapNotNull { f ->
                f.linkedTargetKey?.let { f.folder to it }
            }.toMap(),
            projectTargetIds = folders.mapNotNull { f ->
                f.linkedTargetId?.let { f.folder to it }
            }.toMap(),
        )
        // Matches without a target key are dropped. Paths are normalized so equivalent spellings
        // share one key; on a collision, the last match wins.
        return matches
            .mapNotNull { m -> m.targetKey?.let { m.folder.path.normalize() to it } }
            .toMap()
    }
}
