package com.taldarix.nightfront.processing

import java.nio.file.Files
import java.nio.file.Path

/**
 * Creates [target]'s parent directories as needed and transfers [source] to the
 * first free variant of [target], appending `_2`, `_3`, ... before the extension
 * (or at the end of a name without one) until a path is free.
 * [mode] defaults to a fresh [FileTransfer].
 *
 * @return the final path actually used.
 */
fun copyToUniquePath(source: Path, target: Path, mode: FileTransfer = FileTransfer()): Path {
    target.parent?.let { Files.createDirectories(it) }
    var finalTarget = target
    var n = 2
    while (Files.exists(finalTarget)) {
        // The name always comes from the original target, so suffixes never stack: "m.fit" becomes
        // "m_2.fit", then "m_3.fit", never "m_2_3.fit".
        val name = target.fileName.toString()
        val dot = name.lastIndexOf('.')
        // A dot at index 0 does not count as an extension, so ".cfg" becomes ".cfg_2".
        val variantName = if (dot > 0) {
            name.substring(0, dot) + "_" + n + name.substring(dot)
        } else {
            name + "_" + n
        }
        finalTarget = target.resolveSibling(variantName)
        n++
    }
    IntakeCopier.moveWithFallback(source, finalTarget, sha256 = null, transfer = mode)
    return finalTarget
}
