package com.taldarix.nightfront.processing

import java.nio.file.Files
import java.nio.file.Path

/**
 * Resolves a configured program path to a real executable. When the configured path is a macOS
 * `.app` bundle, the program is looked up inside the bundle's `Contents/MacOS` folder.
 * [resolveProgramPath] gives the path to launch, and [missingProgramMessage] reports a bundle that
 * holds none of the expected programs.
 */
object AppBundles {

    val pixInsightNames: List<String> = listOf("PixInsight")
    val sirilNames: List<String> = listOf("siril-cli")
    val astapNames: List<String> = listOf("astap_cli")

    /**
     * Both checks are needed: a plain file named *.app, or a missing path, is not treated as a
     * bundle.
     */
    fun isAppBundle(path: Path): Boolean =
        path.fileName?.toString()?.endsWith(".app", ignoreCase = true) == true &&
            Files.isDirectory(path)

    /**
     * The executable inside [bundle], or `null` when the bundle has no `Contents/MacOS` folder or
     * yields none of its expected names. A path that is not a bundle is returned unchanged, whether
     * or not it exists. Tries each name in [names] before falling back to the Info.plist's
     * `CFBundleExecutable`.
     */
    fun findProgramInBundle(bundle: Path, names: List<String>): Path? {
        // Non-bundles pass through untouched, so a plain executable path never comes back null
        // here.
        if (!isAppBundle(bundle)) return bundle
        val macOs = bundle.resolve("Contents").resolve("MacOS")
        if (!Files.isDirectory(macOs)) return null
        // Names are tried in list order, and the first match wins over the plist's
        // CFBundleExecutable.
        names.firstNotNullOfOrNull { findExecutable(macOs, it) }?.let { return it }
        val plist = bundle.resolve("Contents").resolve("Info.plist")
        return PeVersionReader.readPlistValue(plist, "CFBundleExecutable")?.let { findExecutable(macOs, it) }
    }

    /**
     * A user facing message when [configuredPath] is an app bundle containing none of [names]'s
     * executables, or `null` otherwise. [toolName] names the tool in the message.
     */
    fun missingProgramMessage(configuredPath: Path, names: List<String>, toolName: String): String? {
        // A non-bundle path never gets a message here, even if it does not exist.
        if (!isAppBundle(configuredPath) || findProgramInBundle(configuredPath, names) != null) return null
        return "$configuredPath is an app bundle, but no $toolName program could be found inside it " +
            "(Contents/MacOS/${names.joinToString("/")}, or the Info.plist's CFBundleExecutable). " +
            "Pick the program itself."
    }

    /**
     * Root directory to search for files installed alongside [executable]: the directory holding
     * the outermost enclosing `.app` bundle, or the executable's own directory when it is not inside
     * a bundle; `null` when the path is invalid or has no parent.
     */
    fun findAppRoot(executable: String): String? {
        // Path.of throws on malformed strings; that is reported as no root rather than as an
        // error.
        val file = runCatching { Path.of(executable) }.getOrNull() ?: return null
        // Walk up to the root-most ancestor still named *.app.
        val bundle = generateSequence(file) { it.parent }
            .lastOrNull { it.fileName?.toString()?.endsWith(".app", ignoreCase = true) == true }
        // Example: /Apps/Tool.app/Contents/MacOS/tool gives /Apps; /opt/tool/bin/tool gives
        // /opt/tool/bin.
        return (bundle ?: file).parent?.toString()
    }

    /**
     * The program to launch for [configuredPath]: the executable found inside an app bundle, else
     * [configuredPath] unchanged (also when it is not a valid path or nothing is found inside).
     */
    fun resolveProgramPath(configuredPath: String, names: List<String>): String {
        val configured = runCatching { Path.of(configuredPath) }.getOrNull() ?: return configuredPath
        return findProgramInBundle(configured, names)?.toString() ?: configuredPath
    }

    // Built only from known names or a CFBundleExecutable plist value, both treated as untrusted:
    // a plist must not steer the launch outside MacOS/, and a miss falls through to other candidates.
    private fun findExecutable(macOs: Path, name: String): Path? {
        // "." and ".." would resolve to MacOS itself or to Contents, so they are rejected along
        // with separators.
        if (name.isBlank() || '/' in name || '\\' in name || name == "." || name == "..") return null
        return macOs.resolve(name).takeIf { Files.isRegularFile(it) && Files.isExecutable(it) }
    }
}
