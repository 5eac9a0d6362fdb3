package com.taldarix.nightfront.skymap

import com.taldarix.nightfront.store.LocalStore
import java.net.URLEncoder
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlin.io.path.isRegularFile

/**
 * Fetched files on disk under [root], one folder per namespace (a survey id, a catalogue layer),
 * kept under [capBytes]: a write that goes past the cap deletes the oldest files first. A recorded
 * absence is an empty `<name>.absent` marker beside where the file would be.
 */
internal class BoundedFileCache(
    val root: Path,
    private val capBytes: Long = 2L shl 30,
    /** The local store a shared copy is mirrored into (a coverage MOC), or null for files only. */
    val backend: LocalStore? = null,
) {

    /** The stored bytes, [SipData.Absent] for a recorded absence, or null when never stored. */
    fun read(namespace: String, name: String): SipData? {
        val file = fileOf(namespace, name)
        if (Files.isRegularFile(file)) return runCatching { SipData.Present(Files.readAllBytes(file)) }.getOrNull()
        return if (Files.exists(markerOf(file))) SipData.Absent else null
    }

    /** Stores [bytes] in place of any earlier file or absence, then trims the cache to its cap. */
    @Synchronized
    fun write(namespace: String, name: String, bytes: ByteArray) {
        val file = fileOf(namespace, name)
        Files.createDirectories(file.parent)
        // Written beside the file and moved in, so a reader never sees half a file.
        val part = Files.createTempFile(file.parent, file.fileName.toString(), ".part")
        Files.write(part, bytes)
        Files.move(part, file, StandardCopyOption.REPLACE_EXISTING)
        Files.deleteIfExists(markerOf(file))
        trim(keep = file)
    }

    /** Records that [name] does not exist, so it is not asked for again. */
    fun markMissing(namespace: String, name: String) {
        val marker = markerOf(fileOf(namespace, name))
        Files.createDirectories(marker.parent)
        if (!Files.exists(marker)) Files.createFile(marker)
    }

    /** Forgets [name]: its file and any recorded absence. */
    fun remove(namespace: String, name: String) {
        val file = fileOf(namespace, name)
        Files.deleteIfExists(file)
        Files.deleteIfExists(markerOf(file))
    }

    /** The folder of [namespace]'s files. */
    fun drawer(namespace: String): Path = root.resolve(URLEncoder.encode(namespace, Charsets.UTF_8))

    /** The names in [namespace] recorded absent at or after [sinceMs] (epoch milliseconds). */
    fun keysSince(namespace: String, sinceMs: Long): List<String> {
        val folder = drawer(namespace)
        if (!Files.isDirectory(folder)) return emptyList()
        return Files.walk(folder).use { paths ->
            paths.filter { it.isRegularFile() && it.fileName.toString().endsWith(".absent") }
                .filter { runCatching { Files.getLastModifiedTime(it).toMillis() >= sinceMs }.getOrDefault(false) }
                .map { folder.relativize(it).joinToString("/").removeSuffix(".absent") }
                .sorted()
                .toList()
        }
    }

    private fun fileOf(namespace: String, name: String): Path = drawer(namespace).resolve(name)

    private fun markerOf(file: Path): Path = file.resolveSibling(file.fileName.toString() + ".absent")

    // Oldest files go first until the total fits; the file just written is kept.
    fun trim(keep: Path? = null) {
        val files = Files.walk(root).use { paths -> paths.filter { it.isRegularFile() && !it.fileName.toString().endsWith(".absent") }.toList() }
        var total = files.sumOf { Files.size(it) }
        if (total <= capBytes) return
        for (file in files.sortedBy { Files.getLastModifiedTime(it) }) {
            if (total <= capBytes) break
            if (file == keep) continue
            total -= Files.size(file)
            Files.deleteIfExists(file)
        }
    }

    companion object {
        /** The capability bit that a file cache provides. */
        const val CAPABILITIES: Int = 4
    }
}
