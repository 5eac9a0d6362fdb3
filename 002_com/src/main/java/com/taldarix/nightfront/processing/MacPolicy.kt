package com.taldarix.nightfront.processing

import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/**
 * Path filter backed by `stat -L -f '%f %N'`. The entries of each directory are listed once and cached as the set
 * of names whose stat flags have bit 0x40000000 set; a path matches when its file name is in its parent's set.
 *
 * `statExecutable` defaults to `/usr/bin/stat`.
 */
class MacPolicy(private val runStat: (dir: Path, batch: List<String>) -> String?) : PathFilter {
    constructor(statExecutable: String = "/usr/bin/stat") : this({ dir, batch ->
        try {
            // Each name gets a "./" prefix so one starting with "-" is not taken as a stat option;
            // parseNames strips it again.
            val command = mutableListOf(statExecutable, "-L", "-f", "%f %N") + batch.map { "./$it" }
            val process = ProcessBuilder(command)
                .directory(dir.toFile())
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start()
            // Stat reads no input, so closing stdin keeps it from ever waiting on it.
            process.outputStream.close()
            // Read the output with a 30-second limit; the process is killed if it does not finish in time.
            val output = CompletableFuture.supplyAsync {
                process.inputStream.bufferedReader().readText()
            }
            try {
                output.get(30, TimeUnit.SECONDS)
            } catch (e: Exception) {
                // On timeout or read failure the batch yields null, and listNames skips it.
                process.destroyForcibly()
                null
            }
        } catch (e: Exception) {
            null
        }
    })

    private val dirCache = ConcurrentHashMap<Path, Set<String>>()

    override fun matches(path: Path): Boolean {
        val dir = path.parent ?: return false
        // Two threads may list the same directory at once; putIfAbsent keeps the first set so all
        // callers share it. An unreadable directory stays cached as empty.
        val cached = dirCache[dir] ?: listNames(dir).let {
            dirCache.putIfAbsent(dir, it) ?: it
        }
        return path.fileName.toString() in cached
    }

    private fun listNames(dir: Path): Set<String> {
        return try {
            val names = Files.newDirectoryStream(dir).use { stream -> stream.map { it.fileName.toString() } }
            val result = HashSet<String>()
            for (batch in chunk(names)) {
                // A failed batch drops only its own names.
                result.addAll(parseNames(runStat(dir, batch) ?: continue))
            }
            result
        } catch (e: Exception) {
            emptySet()
        }
    }

    companion object {
        // Splits the names into batches capped by count and by an estimated total size.
        fun chunk(lines: List<String>, maxCount: Int = 500, maxChars: Int = 128 * 1000): List<List<String>> {
            val result = mutableListOf<List<String>>()
            var current = mutableListOf<String>()
            var current_size = 0
            for (line in lines) {
                // For example, "abc" counts 3 * 3 + 3 = 12 toward maxChars.
                val size = line.length * 3 + 3 // estimated size of one name: three per character plus three
                // A name always joins some batch, so one larger than maxChars gets a batch of its
                // own.
                if (current.isNotEmpty() && (current.size >= maxCount || current_size + size > maxChars)) {
                    result.add(current)
                    current = mutableListOf()
                    current_size = 0
                }
                current.add(line)
                current_size += size
            }
            if (current.isNotEmpty()) result.add(current)
            return result
        }

        // Each line is "<flags> <name>"; keeps the names whose flags have bit 0x40000000 set.
        fun parseNames(output: String): Set<String> {
            val into = HashSet<String>()
            for (raw in output.lineSequence()) {
                val line = raw.trimEnd('\r')
                val space = line.indexOf(' ')
                if (space <= 0) continue
                val flags = line.substring(0, space).toLongOrNull() ?: continue
                if (flags < 0 || (flags and 0x40000000L) == 0L) continue
                // Everything after the first space is the name, so names containing spaces are
                // kept whole.
                var name = line.substring(space + 1)
                if (name.startsWith("./")) name = name.substring(2)
                if (name.isNotEmpty()) into.add(name)
            }
            return into
        }
    }
}
