/*
 * Reads each rig folder through a swappable reader and keeps successful summaries and per-folder
 * error strings apart. It then hands the summaries to a resolver, which by default scores them
 * against the install described from path. The caller's undated count is written into the result's
 * counts. Every folder given is listed by name, whether it read or not.
 */
package com.taldarix.nightfront.ui

import com.taldarix.nightfront.ninalog.ScoreCalculator
import com.taldarix.nightfront.processing.FolderReader
import com.taldarix.nightfront.processing.RigFolder
import com.taldarix.nightfront.processing.SubframeCatalog
import com.taldarix.nightfront.processing.Version2.VersionLookup
import com.taldarix.nightfront.processing.pixInsightFingerprint
import java.nio.file.Path

/**
 * Maps rig folders to a session state: every folder the reader returns, errors
 * kept per folder, and the undated count carried into the result's counts.
 */
object RigSelection {

    fun buildResult(
        folders: List<RigFolder>,
        options: SubframeCatalog.TargetKeys = SubframeCatalog.TargetKeys.Empty,
        undated: Int = 0,
        path: Path? = null,
        readFolder: (RigFolder) -> Pair<SubframeCatalog.FlatCollectionSummary?, String?> = FolderReader::read,
        resolve: (List<SubframeCatalog.FlatCollectionSummary>) -> ScoreCalculator.ReadResult =
            { ScoreCalculator.readSubframes(it, options, current = describePath(path)) },
    ): SessionState2 {
        // An empty list returns before any folder is read or the resolver runs.
        if (folders.isEmpty()) {
            return SessionState2.NothingToReadState("No rig folder in the Projects tree serves this config.")
        }
        val readable = mutableListOf<SubframeCatalog.FlatCollectionSummary>()
        val unreadable = mutableListOf<String>()
        folders.forEach { folder ->
            val (info, error) = readFolder(folder)
            // An error wins when the reader returns both values; a pair of two nulls lands in
            // neither list, though the folder's name still appears in rigs.
            when {
                error != null -> unreadable += error
                info != null -> readable += info
            }
        }
        val result = resolve(readable)
        // copy replaces only undated and keeps the resolver's other counts as they are.
        return SessionState2.DoneState(
            read = result.copy(counts = result.counts.copy(undated = undated)),
            rigs = folders.map { it.name },
            problems = unreadable,
        )
    }

    /**
     * Describes the install at [path]; null when it has no fingerprint or its
     * version cannot be resolved.
     */
    internal fun describePath(path: Path?): ScoreCalculator.CurrentInstall? {
        // Either lookup failing gives null, which the default resolver passes on as current.
        val fingerprint = pixInsightFingerprint(path) ?: return null
        val version = VersionLookup.resolveFromPath(path) ?: return null
        return ScoreCalculator.CurrentInstall(executableKey = fingerprint, version = version.toString())
    }
}
