package com.taldarix.nightfront.baseline

import java.io.File

/**
 * Writes captured artifacts under a bundle root and records the written paths.
 *
 * [writeDirectory] walks a directory tree in deterministic relative-path order and copies every regular
 * file it finds. [writeFile] is the generic entry for a captured string.
 */
class BundleWriter(
    private val root: File,
    private val formatter: BundleFormatter,
) {
    private val writtenPaths = mutableListOf<String>()

    /** The bundle-relative paths written so far, in write order. */
    fun writtenPaths(): List<String> = writtenPaths

    /** Writes [content] to [relativePath], formatted and recorded as [kind]. */
    fun writeFile(relativePath: String, content: String, kind: ArtifactKind = ArtifactKind.TEXT) {
        val target = File(root, relativePath)
        // Creates any directories the relative path implies; directories that already exist are
        // left as they are.
        target.parentFile.mkdirs()
        target.writeText(formatter.format(content, kind, relativePath))
        writtenPaths.add(relativePath)
    }

    /** Copies every file under [sourceDir] into the bundle under [targetPrefix], classified by [configName]. */
    fun writeDirectory(sourceDir: File, targetPrefix: String, configName: String?) {
        // Sorting by the separator-independent relative path keeps the write order, and so
        // writtenPaths, the same on every platform, whatever order walkTopDown yields.
        sourceDir.walkTopDown()
            .filter { it.isFile }
            .map { it to it.relativeTo(sourceDir).invariantSeparatorsPath }
            .sortedBy { it.second }
            .forEach { (file, relative) ->
                val relativePath = "$targetPrefix/$relative"
                // Only the bare file name is classified, so a file gets the same kind in any
                // subdirectory.
                writeFile(relativePath, file.readText(), ArtifactKind.classify(file.name, configName))
            }
    }
}
