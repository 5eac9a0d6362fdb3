package com.taldarix.nightfront.remote.addresses

import com.taldarix.nightfront.processing.CalibrationTool
import com.taldarix.nightfront.processing.ProcessingEngine
import com.taldarix.nightfront.processing.Version2
import com.taldarix.nightfront.remote.CapabilityReport
import com.taldarix.nightfront.remote.EngineFacts
import com.taldarix.nightfront.remote.OsFacts
import com.taldarix.nightfront.remote.ProbeRegistry
import com.taldarix.nightfront.remote.ProjectsFacts
import com.taldarix.nightfront.remote.WorkspaceFacts
import com.taldarix.nightfront.remote.server.WriteProbe
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.absolute
import kotlin.io.path.exists
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile

object CapabilityProbe {
    /**
     * Every CalibrationTool entry gets an engine fact, installed or not, and install paths are
     * read from settings on each call.
     */
    fun buildReport(
        settings: ServerSettings,
        engine: ProcessingEngine,
        appVersion: String,
        runningJobId: String?,
        localRun: String?,
        cpuCores: Int = Runtime.getRuntime().availableProcessors(),
    ): CapabilityReport = CapabilityReport(
        appVersion = appVersion,
        os = OsFacts(
            System.getProperty("os.name").orEmpty(),
            System.getProperty("os.version").orEmpty(),
            System.getProperty("os.arch").orEmpty(),
        ),
        schemas = ProbeRegistry.all,
        engines = CalibrationTool.entries.map { tool ->
            engineFacts(
                tool,
                resolveInstallPath(tool, settings),
                versionReader(tool, engine),
            )
        },
        projects = inspectProjects(settings.projectsRoot),
        cpuCores = cpuCores,
        workspace = inspectWorkspace(settings.workingRoot),
        runningJobId = runningJobId,
        localRun = localRun,
    )

    /** The engine installed for a tool, resolved from settings at call time. */
    internal fun resolveInstallPath(tool: CalibrationTool, settings: ServerSettings): Path? =
        when (tool) {
            CalibrationTool.PIXINSIGHT -> settings.pixInsightExe
            CalibrationTool.SIRIL -> settings.sirilExe
        }

    /**
     * How a tool's installed version is read. Siril's reported text is reduced
     * to its bare version token.
     */
    internal fun versionReader(tool: CalibrationTool, engine: ProcessingEngine): (Path) -> String? =
        when (tool) {
            CalibrationTool.PIXINSIGHT -> Version2::resolveVersionString
            // Each probe opens a fresh engine session. A null version text yields null.
            CalibrationTool.SIRIL -> { path -> engine.openSession(path).versionLine.extractVersion() }
        }

    /**
     * Facts for one supported engine. The version is read through [reader] only
     * when a real install is present, and every probe failure is swallowed;
     * a blank version counts as none.
     */
    internal fun engineFacts(
        tool: CalibrationTool,
        installPath: Path?,
        reader: (Path) -> String?,
    ): EngineFacts {
        // A path that exists but is a directory counts as not installed. The configured path is
        // still reported.
        val installed = installPath != null && installPath.isRegularFile()
        // Trimming comes before the empty check, so " 3.19.2\n" gives "3.19.2" and a
        // whitespace-only result gives null.
        val version = installPath
            ?.takeIf { installed }
            ?.let { runCatching { reader(it)?.trim() }.getOrNull() }
            ?.takeIf { it.isNotEmpty() }
        return EngineFacts(
            id = tool.id,
            label = tool.label,
            executable = installPath?.toString(),
            present = installed,
            version = version,
        )
    }

    /**
     * Convenience over [engineFacts] for callers holding an install path directly;
     * reads through [versionReader].
     */
    fun readVersion(tool: CalibrationTool, installPath: Path?, engine: ProcessingEngine): String? =
        engineFacts(tool, installPath, versionReader(tool, engine)).version

    /** Matches a dotted version run such as `3.19.2` or `1.4.0-beta2`. */
    private val VERSION_PATTERN = Regex("""\d+(\.\d+)+[^\s,;)]*""")

    /**
     * Reduces a tool's verbose `version` output to its bare token. Text that
     * carries no recognisable version token is returned unchanged rather than
     * dropped.
     */
    internal fun String?.extractVersion(): String? {
        // Examples: "siril 1.2.0 (build 7)" gives "1.2.0", "unknown" stays "unknown", and "  " or
        // null gives null.
        val text = this?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        return VERSION_PATTERN.find(text)?.value ?: text
    }

    fun inspectProjects(root: Path?): ProjectsFacts {
        // No configured root is not an error, so the error is null.
        if (root == null) return ProjectsFacts(null, exists = false, readable = false, writable = false, detail = null)
        // A regular file at the path is also reported as not existing.
        if (!root.isDirectory()) {
            return ProjectsFacts(
                path = root.toString(), exists = false, readable = false, writable = false,
                detail = "no folder at that path from this machine",
            )
        }
        // Only the first entry is requested. An empty directory still counts as listable, and the
        // hasNext result itself is discarded.
        val listError = runCatching { Files.newDirectoryStream(root).use { it.iterator().hasNext() } }
            .exceptionOrNull()?.let { "its contents could not be listed (${it.message ?: it::class.simpleName})" }
        // A non-null result marks the root unwritable, and its text joins the error.
        val writeError = WriteProbe.probeWritable(root)
        return ProjectsFacts(
            path = root.toString(),
            exists = true,
            readable = listError == null,
            writable = writeError == null,
            detail = listOfNotNull(listError, writeError).joinToString("; ").ifEmpty { null },
        )
    }

    fun inspectWorkspace(root: Path): WorkspaceFacts {
        // This walks up to the nearest existing ancestor, so free space is reported before the
        // working root is created. If no ancestor exists, freeBytes is null.
        val nearest = generateSequence(root.absolute()) { it.parent }.firstOrNull { it.exists() }
        val freeBytes = nearest?.let {
            runCatching { Files.getFileStore(it).usableSpace }.getOrNull()
        }
        return WorkspaceFacts(root.toString(), freeBytes)
    }
}
