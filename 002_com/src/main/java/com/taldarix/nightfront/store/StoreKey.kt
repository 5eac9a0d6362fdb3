/*
 * Identifies a store by its absolute, normalized path and a name, and derives a filename-friendly
 * key from both. Non-stem names are lowercased. Stem names keep their case and list the folded
 * form as a second name when it differs. Equality and hashing use only path and name.
 */
package com.taldarix.nightfront.store

import java.io.File
import java.nio.file.Path

class StoreKey(
    path: Path,
    rawName: String,
    rawFolded: String,
    val stem: Boolean,
    val parent: StoreKey? = null
) {
    val path: Path = path.toAbsolutePath().normalize()
    val folded: String = fold(rawFolded)
    val name: String = if (stem) rawName else fold(rawName)
    val names: List<String> = if (stem && name != folded) listOf(name, folded) else listOf(name)
    /**
     * For example, the name "My Store" at /data/s gives "My_Store-" followed by the first 8 hex
     * digits of the SHA-256 of that path.
     */
    val key: String = sanitize(name) + "-" + shortHash(this.path)
    val isStem: Boolean get() = stem
    val foldedName: String get() = folded

        override fun equals(other: Any?): Boolean =
            other is StoreKey && other.path == path && other.name == name

        override fun hashCode(): Int = 31 * path.hashCode() + name.hashCode()

        override fun toString(): String {
            val stemNote = if (stem) "" else " (stem)"
            val copyNote = parent?.let { ", a copy of ${it.name}" } ?: ""
            return "StoreKey($path, $name$stemNote$copyNote)"
        }

    companion object {
        fun fold(name: String): String = name.lowercase()
        fun lowercase(name: String): String = fold(name)
        fun normalize(name: String): String = fold(name)

        fun sanitize(name: String): String {
            val collapsed = name
                .map { ch -> if ((ch.isLetterOrDigit() && ch.code < 0x80) || ch in "._-") ch else '_' }
                .joinToString("")
            return collapsed.take(80)
        }

        fun shortHash(path: Path): String {
            // On systems with a backslash separator the path is lowercased before hashing, so
            // paths that differ only in case share a key.
            val s = if (File.separatorChar == '\\') path.toString().lowercase() else path.toString()
            return HexDigests.hexSha256(s.toByteArray(Charsets.UTF_8)).take(8)
        }
    }
}
