/*
 * Opens SQLite JDBC connections and turns file paths into JDBC URLs. setTmpdirIfUnset may set
 * org.sqlite.tmpdir, and every connect first creates that folder. connectFile builds its URL
 * through absolutePathString, which on Windows rewrites long paths as extended-length file: URIs.
 */
package com.taldarix.nightfront.store

import java.nio.file.Files
import java.nio.file.Path
import java.sql.Connection
import java.sql.DriverManager
import java.util.Properties

object SqliteConnector {

    private val isWindows: Boolean =
        (System.getProperty("os.name") ?: "").startsWith("Windows", ignoreCase = true)

    /**
     * Returns false and changes nothing when the property already holds a non-blank value. The
     * default path is a native folder under the factory's store folder.
     */
    fun setTmpdirIfUnset(path: Path = LocalStore.FACTORY.folder.resolve("native")): Boolean {
        val current = System.getProperty("org.sqlite.tmpdir")
        if (!current.isNullOrBlank()) return false
        System.setProperty("org.sqlite.tmpdir", path.toAbsolutePath().toString())
        return true
    }

    fun createTmpdir() {
        val tmp = System.getProperty("org.sqlite.tmpdir") ?: return
        if (tmp.isBlank()) return
        // A failure to create the folder is swallowed, so connect still goes on to the driver.
        runCatching { Files.createDirectories(Path.of(tmp)) }
    }

    fun connect(url: String, properties: Properties?): Connection{
        createTmpdir()
        return if (properties == null) DriverManager.getConnection(url) else DriverManager.getConnection(url, properties)
    }

    fun connectFile(path: Path, properties: Properties?): Connection =
        connect("jdbc:sqlite:" + absolutePathString(path), properties)

    /**
     * Windows paths shorter than 248 characters, and every non-Windows path, come back as plain
     * absolute strings. The isWindows parameter lets callers pick the branch on any platform.
     */
    fun absolutePathString(path: Path, isWindows: Boolean = SqliteConnector.isWindows): String {
        val abs = path.toAbsolutePath().toString()
        // Long Windows paths are handed over as an extended-length file: URI
        if (!isWindows || abs.length < 248) return abs
        val normalized = path.toAbsolutePath().normalize().toString()
        return toFileUrl(normalized)
    }

    fun toFileUrl(input: String): String {
        // Keeps \\?\, rewrites \\.\ to \\?\, turns \\server\share into \\?\UNC\server\share and
        // turns C:\x into \\?\C:\x.
        val prefixed = when {
            input.startsWith("""\\?\""") -> input
            input.startsWith("""\\.\""") -> """\\?\""" + input.removePrefix("""\\.\""")
            input.startsWith("""\\""") -> """\\?\UNC\""" + input.removePrefix("""\\""")
            else -> """\\?\""" + input
        }
        // Percent-encode every UTF-8 byte outside the unreserved set
        val sb = StringBuilder("file:")
        for (b in prefixed.toByteArray(Charsets.UTF_8)) {
            val c = b.toInt() and 0xFF
            val safe = c in 'A'.code..'Z'.code || c in 'a'.code..'z'.code ||
                    c in '0'.code..'9'.code || c.toChar() in "._~:-"
            // Writes each unsafe byte as %XX in uppercase hex, so \\?\C:\a becomes
            // file:%5C%5C%3F%5CC:%5Ca.
            if (safe) sb.append(c.toChar()) else sb.append('%').append("0123456789ABCDEF"[c shr 4])
                .append("0123456789ABCDEF"[c and 0xF])
        }
        return sb.toString()
    }
}
