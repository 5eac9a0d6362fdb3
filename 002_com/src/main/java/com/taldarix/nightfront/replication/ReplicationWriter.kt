package com.taldarix.nightfront.replication

import com.taldarix.nightfront.baseline.ArtifactKind
import java.io.File

/**
 * Writes artifacts under [outputDir], normalizing each through [normalizer]
 * first, and records what was written.
 */
class ReplicationWriter(
    /** Directory the artifacts are written under. */
    private val outputDir: File,
    private val normalizer: ReplicationContext,
) {
    /** Relative paths written, in write order. */
    val written = mutableListOf<String>()

    /** Normalizes, then writes [rel] under [outputDir] and records it. */
    fun write(rel: String, content: String, kind: ArtifactKind = ArtifactKind.TEXT) {
        val destination = File(outputDir, rel)
        // `rel` is resolved under outputDir, so there is always a parent to create.
        destination.parentFile.mkdirs()
        // If normalization throws, nothing is written and `rel` is not recorded.
        destination.writeText(normalizer.normalize(content, kind, rel))
        written.add(rel)
    }

    /**
     * Writes every regular file under [source] to `[destPrefix]/<relative path>`,
     * with the kind chosen from its file name and [label].
     */
    fun writeTree(source: File, destPrefix: String, label: String?) {
        // Sorting by relative path fixes the write order, and with it the `<uuid-N>` numbering,
        // which follows first appearance.
        source.walkTopDown()
            .filter { it.isFile }
            .map { it to it.relativeTo(source).invariantSeparatorsPath }
            .sortedBy { it.second }
            .forEach { (file, relative) ->
                write(destPrefix + "/" + relative, file.readText(), ArtifactKind.classify(file.name, label))
            }
    }
}
