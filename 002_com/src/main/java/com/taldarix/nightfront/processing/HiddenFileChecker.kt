package com.taldarix.nightfront.processing

import java.nio.file.Path
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

class HiddenFileChecker(
    private val command: String = "attrib",
    ) : PathFilter {
    // Per-directory cached set of flagged names. Keyed by parent so scanning files in one
    // directory normally runs the command once instead of once per file. An empty set is a valid cached value.
    private val hiddenCache: ConcurrentHashMap<Path, Set<String>> = ConcurrentHashMap<Path, Set<String>>()
    public override fun matches(path: Path): Boolean {
        val parent: Path? = path.getParent()
        // A path with no parent, such as a root or a bare relative name, is never reported.
        if (parent == null) {
            return false
        }
        var lower: Set<String>? =
            hiddenCache.get(parent)
        if (lower == null) {
            val listed: Set<String> = runAttribList(parent)
            // Two threads may both run the command. putIfAbsent keeps the first stored set, so
            // every caller sees the same result.
            val raced: Set<String>? = hiddenCache.putIfAbsent(parent, listed)
            lower = if (raced == null) listed else raced
        }
        val name: String = path.fileName.toString()
        // Cached names were lowercased with Locale.ROOT, so the key must use the same casing.
        val key: String = name.lowercase(Locale.ROOT)
        return lower!!.contains(key)
    }

    private fun runAttribList(dir: Path): Set<String> {
        try {
            val process: Process =
                ProcessBuilder(command, "*.*")
                    .directory(dir.toFile())
                    .redirectErrorStream(true)
                    .start()
            // The output is read to the end before waiting, since waiting first could block if the
            // pipe buffer fills.
            val output: String = process.inputStream.bufferedReader(Charsets.UTF_8).readText()
            val finished: Boolean = process.waitFor(15, TimeUnit.SECONDS)
            if (!finished) {
                process.destroyForcibly()
            }
            return parseAttribOutput(output)
        } catch (_: Exception) {
            // Any failure yields an empty set, which then gets cached, so nothing in that
            // directory is reported.
            return emptySet<String>()
        }
    }

    companion object {
        /** Start of a path in a listing line: a drive letter such as `C:\` or a `\\` prefix. */
        private val drivePattern: Regex =
            Regex("[A-Za-z]:\\\\|\\\\\\\\")

        /** Parses `attrib *.*` console output and returns lowercased names of entries carrying the `O` attribute. */
        fun parseAttribOutput(text: String): Set<String> {
            val hidden: LinkedHashSet<String> = linkedSetOf<String>()
            for (line: String in text.lineSequence()) {
                val stripped: String = line.trimEnd('\r', '\n')
                if (stripped.isBlank()) {
                    continue
                }
                val start: MatchResult? = drivePattern.find(stripped, 0)
                if (start == null) {
                    continue
                }
                val head: String =
                    stripped.substring(0, start.range.first)
                val path: String =
                    stripped.substring(start.range.first).trim()
                if (path.isEmpty()) {
                    continue
                }
                val flags: List<String> =
                    head.trim().split(
                        "\\s+".toRegex(),
                    ).filter { it: String -> !it.isEmpty() }
                if (flags.contains("O")) {
                    val name: String =
                        path.substringAfterLast('\\').trim()
                    if (!name.isEmpty()) {
                        hidden.add(name.lowercase(Locale.ROOT))
                    }
                }
            }
            return hidden
        }
    }
}
