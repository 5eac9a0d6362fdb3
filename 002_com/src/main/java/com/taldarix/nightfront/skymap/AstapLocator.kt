package com.taldarix.nightfront.skymap

import com.taldarix.nightfront.processing.AppBundles
import java.nio.file.Files
import java.nio.file.Path
import java.util.Locale

/**
 * Locates ASTAP's command-line plate solver and its star-database folder, and reads
 * the version it reports.
 *
 * The filesystem access used for discovery is injected as function parameters, so the
 * discovery logic can be tested without a real ASTAP installation.
 */
object AstapLocator {

    /** Host operating systems this knows default install locations for. */
    enum class OsType { WINDOWS, MAC, LINUX }

    /**
     * A star-database family found on disk: its [name] (the family code taken from
     * file names like `d05_0001.001` in the folder) and its [fileCount].
     */
    data class Database(val name: String, val fileCount: Int)

    /**
     * The outcome of a discovery attempt. [Found] carries the resolved executable,
     * the chosen database folder, and the databases available in it. [Missing]
     * carries a [MissingReason] together with a readable detail text.
     */
    sealed interface LocateResult2 {
        /**
         * `astap_cli` was found. [databaseFolder] is the folder holding the star
         * database files — either beside the executable or in a platform data
         * directory like Linux's `/opt/astap`.
         */
        data class Found(
            val executable: Path,
            val databaseFolder: Path?,
            val databases: List<Database>,
        ) : LocateResult2

        /** Discovery failed; [reason] says what is missing, [detail] is readable text. */
        data class Missing(val reason: MissingReason, val detail: String) : LocateResult2
    }

    /**
     * Detects the host OS from [osName] (defaults to the `os.name` system property).
     * Anything that is not Windows or macOS is treated as Linux — the closest fit
     * for an unknown Unix-like host.
     */
    fun parseOsType(osName: String = System.getProperty("os.name").orEmpty()): OsType {
        // Locale.ROOT keeps the case mapping independent of the default locale, so the prefix and
        // substring checks below match the same way everywhere.
        val name = osName.lowercase(Locale.ROOT)
        return when {
            name.startsWith("windows") -> OsType.WINDOWS
            // Checked after the Windows prefix, so any name starting with "windows" never reaches
            // this branch.
            name.contains("mac") || name.contains("darwin") -> OsType.MAC
            else -> OsType.LINUX
        }
    }

    /**
     * Locates ASTAP for solving.
     *
     * @param configuredExecutable the configured executable path; if blank the
     *   platform default locations are tried instead.
     * @param osType the host platform (defaults to the detected one).
     * @param isFile reports whether a path is an existing regular file.
     * @param listFiles returns the direct-child file *names* of a folder, or null
     *   if the folder does not exist / is not a directory — used only to read the
     *   database file names from a candidate database folder.
     * @param toRealPath resolves symlinks; returns null if unresolvable.
     */
    fun locate(
        configuredExecutable: String?,
        osType: OsType = parseOsType(),
        isFile: (Path) -> Boolean = Files::isRegularFile,
        listFiles: (Path) -> List<String>? = ::listFileNames,
        toRealPath: (Path) -> Path? = { path -> runCatching { path.toRealPath() }.getOrNull() },
    ): LocateResult2 {
        // 1. Resolve the executable. A configured path must exist; otherwise probe
        //    the platform's default locations.
        val executable = if (configuredExecutable.isNullOrBlank()) {
            // The first path in list order that is an existing regular file wins; missing paths
            // and directories are skipped, and if none qualifies the result is Missing.
            PLATFORM_EXECUTABLES.getValue(osType).map { Path.of(it) }.firstOrNull(isFile)
                ?: return LocateResult2.Missing(
                    MissingReason.NO_EXECUTABLE,
                    "astap_cli is not configured and not in any default location " +
                        "(${PLATFORM_EXECUTABLES.getValue(osType).joinToString()})",
                )
        } else {
            // The configured path may be an application bundle - resolve it to the
            // program inside.
            val configured = runCatching { Path.of(configuredExecutable.trim()) }.getOrNull()
            // An unparsable configured string leaves configured null and falls through to the same
            // Missing result as a path that does not exist.
            val resolved = configured
                ?.let { AppBundles.findProgramInBundle(it, AppBundles.astapNames) }
            if (resolved == null || !isFile(resolved)) {
                return LocateResult2.Missing(
                    MissingReason.NO_EXECUTABLE,
                    "astap_cli is not at the configured path $configuredExecutable",
                )
            }
            // A configured path whose final target is ASTAP's GUI program is not a
            // plate solver. Look for astap_cli in the same folder; if that is absent, fail.
            val real = toRealPath(resolved)
            // Both the name as configured and its symlink target are checked, so a link with any
            // name that points at the GUI program is still caught.
            if (isAstapExecutable(resolved) || (real != null && isAstapExecutable(real))) {
                val cliName = if (osType == OsType.WINDOWS) "astap_cli.exe" else "astap_cli"
                // Siblings of both the given path and its real target are tried; distinct() drops
                // the duplicate when the path is not a link.
                val candidates = listOfNotNull(resolved, real).map { it.resolveSibling(cliName) }.distinct()
                // A sibling is rejected only when its real path resolves to the GUI program; if
                // the real path cannot be resolved, the sibling is still accepted.
                candidates.firstOrNull { sibling ->
                    isFile(sibling) && toRealPath(sibling)?.let { !isAstapExecutable(it) } != false
                } ?: return LocateResult2.Missing(
                    MissingReason.NO_EXECUTABLE,
                    "$configuredExecutable is ASTAP's GUI program; NightFront needs astap_cli, " +
                        "which is not beside it (looked in ${candidates.mapNotNull { it.parent }.joinToString()})",
                )
            } else {
                // A non-GUI path is kept as given, not replaced by its real path, so later
                // messages show what was configured.
                resolved
            }
        }

        // 2. Probe for a star database in priority order: the executable's own folder,
        //    the folder of its resolved target, then the platform data directories.
        //    A folder that merely exists is not enough; it must hold database files.
        val symlinkFolder = toRealPath(executable)?.parent
        // Order sets priority; duplicates are skipped so each folder is listed once and keeps its
        // earliest position.
        val candidateFolders = buildList {
            executable.parent?.let(::add)
            symlinkFolder?.let { if (none { existing -> existing == it }) add(it) }
            for (dir in PLATFORM_DATA_DIRS.getValue(osType).map { Path.of(it) }) {
                if (none { existing -> existing == dir }) add(dir)
            }
        }
        for (folder in candidateFolders) {
            // A folder that is missing, is not a directory or cannot be read yields null and is
            // skipped.
            val names = listFiles(folder) ?: continue
            val databases = summarizeDatabases(names)
            // The first folder with at least one recognised database file wins, even if a later
            // folder holds more.
            if (databases.isNotEmpty()) {
                return LocateResult2.Found(executable, folder, databases)
            }
        }
        // The detail names every probed folder, in probe order.
        return LocateResult2.Missing(
            MissingReason.NO_DATABASE,
            "astap_cli is at $executable but no star database " +
                "(d05_\u2026, d50_\u2026 files) is in ${candidateFolders.joinToString()}",
        )
    }

    /**
     * Reads the version token that follows the word `version` in ASTAP's output.
     * Returns null if no version is present.
     */
    fun parseVersion(output: String): String? =
        Regex("""version\s+(\S+)""", RegexOption.IGNORE_CASE).find(output)?.groupValues?.get(1)

    // Known default install paths per platform, in priority order. The first that is
    // an existing file wins.
    val PLATFORM_EXECUTABLES: Map<OsType, List<String>> = mapOf(
        OsType.WINDOWS to listOf(
            "C:\\Program Files\\astap\\astap_cli.exe",
            "C:\\Program Files (x86)\\astap\\astap_cli.exe",
        ),
        OsType.LINUX to listOf(
            "/opt/astap/astap_cli",
            "/usr/local/bin/astap_cli",
            "/usr/bin/astap_cli",
        ),
        OsType.MAC to listOf(
            "/Applications/ASTAP.app/Contents/MacOS/astap_cli",
            "/usr/local/bin/astap_cli",
            "/opt/homebrew/bin/astap_cli",
        ),
    )

    // Default data-directory locations per platform to probe for star databases when
    // they are not sitting beside the executable.
    private val PLATFORM_DATA_DIRS: Map<OsType, List<String>> = mapOf(
        OsType.WINDOWS to emptyList(),
        OsType.LINUX to listOf("/opt/astap", "/usr/share/astap"),
        OsType.MAC to listOf("/usr/local/opt/astap", "/opt/astap"),
    )

    /**
     * Matches ASTAP's star-database file names (`letter + 2 digits + "_" + 4 digits`
     * plus an extension, e.g. `d05_0001.001`), capturing the family code.
     */
    private val DATABASE_NAME_PATTERN =
        Regex("""([a-z]\d{2})_\d{4}\.\w+""", RegexOption.IGNORE_CASE)

    /**
     * Turns a folder's file names into the database families it holds, with the number
     * of files for each. Names that do not match ASTAP's database file shape are ignored.
     */
    fun summarizeDatabases(fileNames: List<String>): List<Database> {
        // e.g. ["d05_0001.001", "D05_0002.001", "d50_0001.001", "readme.txt"] gives [D05 (2
        // files), D50 (1 file)]; uppercasing merges case variants, and matchEntire ignores names
        // that only contain the pattern.
        return fileNames
            .mapNotNull { name -> DATABASE_NAME_PATTERN.matchEntire(name)?.groupValues?.get(1)?.uppercase(Locale.ROOT) }
            .groupingBy { it }
            .eachCount()
            .map { (code, count) -> Database(code, count) }
            .sortedBy { database -> database.name }
    }

    /** The direct-child file names of [path], or null when it is not a directory. */
    private fun listFileNames(path: Path): List<String>? =
        runCatching {
            // use() closes the directory stream; I/O errors such as denied access become null
            // through runCatching.
            if (!Files.isDirectory(path)) null
            else Files.list(path).use { stream ->
                stream.map { it.fileName.toString() }.toList()
            }
        }.getOrNull()

    /** True when the file name of [path] is ASTAP's GUI program. */
    private fun isAstapExecutable(path: Path): Boolean =
        path.fileName?.toString()?.lowercase(Locale.ROOT)?.removeSuffix(".exe") == "astap"
}
