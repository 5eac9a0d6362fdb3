package com.taldarix.nightfront.processing

import java.nio.file.Path

/**
 * Writes the PixInsight (PJSR) scripts of the master builds and the literals that every
 * generated script embeds: strings, paths and one-line texts.
 */
object PixInsightScriptWriter {
    /** A FITS keyword written into a master's header. */
    data class MasterKeyword(val name: String, val value: String, val comment: String)

    /** One master to build: its sub-frames, where it goes, the master that calibrates them first, and its cards. */
    data class MasterBuildJob(
        val kind: FrameKind,
        val frames: List<Path>,
        val outputPath: Path,
        val calibrateWith: Path? = null,
        val flatDarkKind: FrameKind? = null,
        val keywords: List<MasterKeyword> = emptyList(),
    )

    /** One run that builds [groups], with its folders, its result file and the flat integration settings. */
    data class MastersRun(
        val groups: List<MasterBuildJob>,
        val runRoot: Path,
        val tempDir: Path,
        val resultPath: Path,
        val flatIntegration: FlatIntegrationSettings,
    )

    /** [text] as a double-quoted JavaScript string literal. */
    fun jsStringLiteral(text: String): String = buildString {
        append('"')
        for (c in text) {
            when {
                c == '"' -> append("\\\"")
                c == '\\' -> append("\\\\")
                c == '\n' -> append("\\n")
                c == '\r' -> append("\\r")
                c == '\t' -> append("\\t")
                c < ' ' || c == '\u2028' || c == '\u2029' -> append("\\u%04x".format(c.code))
                else -> append(c)
            }
        }
        append('"')
    }

    fun quotedString(text: String): String = jsStringLiteral(text)

    /** [path] as a string literal with forward slashes, the form PixInsight takes on every OS. */
    fun quotedPath(path: Path): String = quotedPath(path.toString())

    fun quotedPath(path: String): String = jsStringLiteral(path.replace('\\', '/'))

    /** [text] as a string literal with every character outside printable ASCII as '?'. */
    fun quotedAsciiText(text: String): String =
        jsStringLiteral(text.map { if (it in ' '..'~') it else '?' }.joinToString(""))

    /** [text] on one line, for a script comment: line breaks become spaces. */
    fun singleLineText(text: String): String = text.replace(Regex("[\\r\\n\\u2028\\u2029]+"), " ")

    private val debayerPatterns = listOf("RGGB", "BGGR", "GBRG", "GRBG", "GRGB", "GBGR", "RGBG", "BGRG")

    /** The Debayer process constant for a CFA [pattern], or null when Debayer offers none. */
    fun bayerPatternConstant(pattern: String?): String? =
        pattern?.trim()?.uppercase()?.takeIf { it in debayerPatterns }?.let { "Debayer.$it" }

    /** A job's folder under [calibratedDir]: one level per filter, then one per panel. */
    fun resolveJobDirectory(calibratedDir: Path, filter: String?, panelSuffix: String?): Path =
        listOfNotNull(filter, panelSuffix).map { it.trim() }.filter { it.isNotEmpty() }
            .fold(calibratedDir) { dir, name -> dir.resolve(name.replace(Regex("[\\\\/:*?\"<>|]"), "_")) }

    /** Where ImageCalibration writes the calibrated copy of [frame] in [directory]: `<name>_c.xisf`. */
    fun xisfOutputPath(directory: Path, frame: Path): Path =
        directory.resolve(frame.fileName.toString().substringBeforeLast('.') + "_c.xisf")

    /** Where CosmeticCorrection writes its copy of [calibrated]: `_cc` before the extension. */
    fun defectCorrectedPath(calibrated: Path): Path =
        calibrated.resolveSibling(calibrated.fileName.toString().substringBeforeLast('.') + "_cc.xisf")
}
