package com.taldarix.nightfront.processing

import java.nio.file.Path

/**
 * The path from one of PixInsight's XISF masters to a FIT copy Siril can read.
 *
 * This object holds the file plan (which masters need a conversion and which tool can do
 * it) and the scripts for the two converters, Siril and PixInsight.
 */
object XisfConversion {

    /**
     * The conventional FIT copy of the master at [path] — same directory, same stem. A
     * FIT master *is* its own copy; every other master answers to `<stem>.fit`.
     */
    fun fitPathFor(path: Path): Path {
        val name = path.fileName.toString()
        return path.resolveSibling("${name.substringBeforeLast('.', name)}.fit")
    }

    /**
     * How a master reaches Siril as a FIT file.
     */
    sealed class ConversionPlan {

        /** [fit] is readable as-is: the input itself, or its existing FIT sibling. */
        data class Ready(val fit: Path) : ConversionPlan()

        /** Convert [xisf] to [libraryFit] with Siril. */
        data class ViaSiril(val xisf: Path, val libraryFit: Path) : ConversionPlan()

        /** Convert [xisf] to [libraryFit] with PixInsight. */
        data class ViaPixInsight(val xisf: Path, val libraryFit: Path) : ConversionPlan()

        /** Nothing available can convert [xisf], and no FIT sibling exists for it. */
        data class Blocked(val xisf: Path) : ConversionPlan()
    }

    /**
     * Plans the conversion of one master. Inputs that aren't XISF are [ConversionPlan.Ready]
     * as they are; an XISF master whose FIT sibling [fitExists] uses that sibling. Otherwise
     * Siril is preferred to PixInsight.
     */
    fun planConversion(
        path: Path,
        fitExists: (Path) -> Boolean,
        sirilAvailable: Boolean,
        pixInsightAvailable: Boolean,
    ): ConversionPlan {
        if (!path.fileName.toString().substringAfterLast('.', "").equals("xisf", ignoreCase = true)) {
            return ConversionPlan.Ready(path)
        }
        val libraryFit = fitPathFor(path)
        return when {
            fitExists(libraryFit) -> ConversionPlan.Ready(libraryFit)
            sirilAvailable -> ConversionPlan.ViaSiril(path, libraryFit)
            pixInsightAvailable -> ConversionPlan.ViaPixInsight(path, libraryFit)
            else -> ConversionPlan.Blocked(path)
        }
    }

    /**
     * The message naming the XISF masters that cannot be converted.
     */
    fun unreadableXisfMessage(xisfPaths: List<Path>): String =
        "This Siril build cannot read XISF and PixInsight is not set — " +
            "these masters need a .fit copy first: " +
            xisfPaths.joinToString(", ") { it.fileName.toString() }

    /**
     * The header cards a converted FIT carries over from the master's header: one for each
     * key of [CARRIED_KEYS] that [map] holds, with its value quoted.
     */
    fun carriedKeywords(map: Map<String, String>): List<PixInsightScriptWriter.MasterKeyword> =
        CARRIED_KEYS.mapNotNull { key ->
            map[key]?.let { value ->
                PixInsightScriptWriter.MasterKeyword(key, FitsHeaderWriter.quoteValue(value), "carried from the source master")
            }
        }

    /**
     * The Siril script that converts every pair, loading each XISF master and saving it at
     * the FIT path it should become, as 32-bit FITS with the `fit` extension.
     */
    fun buildSirilScript(
        pairs: List<Pair<Path, Path>>,
        generatedAt: String,
        appVersion: String,
    ): String = buildString {
        append("requires 1.4.0\n")
        append("# NightFront ${sanitizeLine(appVersion)} — XISF→FIT conversion generated ${sanitizeLine(generatedAt)}. Do not edit.\n")
        append("setext fit\n")
        append("set32bits\n")
        for ((input, output) in pairs) {
            append("load \"${input.toScriptPath()}\"\n")
            // Saved without the `.fit` suffix; `setext fit` sets the extension.
            append("save \"${output.stripFitSuffix().toScriptPath()}\"\n")
        }
    }

    private fun Path.stripFitSuffix(): Path {
        val name = fileName.toString()
        return if (name.endsWith(".fit", ignoreCase = true)) {
            resolveSibling(name.dropLast(4))
        } else {
            this
        }
    }

    /**
     * The PJSR script that converts every pair in PixInsight: each XISF master is opened
     * and saved at its FIT path.
     *
     * Failures are per-file and recorded rather than fatal: the outcome of every file is
     * written as JSON to [resultPath] as the run goes, and once more when it ends. Paths go
     * to PJSR as string literals, so quotes and backslashes are escaped.
     */
    fun buildPixInsightScript(
        pairs: List<Pair<Path, Path>>,
        resultPath: Path,
        generatedAt: String,
        appVersion: String,
    ): String = buildString {
        append("#engine v8\n")
        append("// NightFront ${sanitizeLine(appVersion)} — XISF→FIT conversion generated ${sanitizeLine(generatedAt)}.\n")
        append("// Do not edit — NightFront regenerates this file on every conversion.\n")
        append("CoreApplication.ensureMinimumVersion(1, 9, 4);\n")
        append("\n")
        append("var __resultPath = ${quoteForScript(resultPath)};\n")
        append("var __startedAt = new Date().toISOString();\n")
        append("var __frames = [];\n")
        append("\n")
        // Rewritten in full after every file.
        append("function __writeResult(finishedAt) {\n")
        append("   var f = new File;\n")
        append("   f.createForWriting(__resultPath);\n")
        append("   f.outText(JSON.stringify({ version: 1, startedAt: __startedAt, finishedAt: finishedAt, frames: __frames }, null, 2));\n")
        append("   f.close();\n")
        append("}\n")
        append("\n")
        append("try {\n")
        pairs.forEachIndexed { index, (input, output) ->
            append("   // ==== file $index ====\n")
            append("   try {\n")
            append("      var w$index = ImageWindow.open(\n")
            append("         ${quoteForScript(input)}\n")
            append("      )[0];\n")
            append("      w$index.saveAs(\n")
            append("         ${quoteForScript(output)},\n")
            append("         false, false, false, false,\n")
            append("         \"no-compress-data\"\n")
            append("      );\n")
            append("      w$index.forceClose();\n")
            append("      __frames.push({ input: ${quoteForScript(input)}, output: ${quoteForScript(output)}, ok: File.exists(${quoteForScript(output)}), error: null });\n")
            append("   } catch (e$index) {\n")
            append("      __frames.push({ input: ${quoteForScript(input)}, output: ${quoteForScript(output)}, ok: false, error: e$index.toString() });\n")
            append("   }\n")
            append("   __writeResult(null);\n")
        }
        append("} finally {\n")
        append("   __writeResult(new Date().toISOString());\n")
        append("}\n")
    }

    private fun Path.toScriptPath(): String = toString().replace('\\', '/')

    /** [path] as a quoted PJSR string literal. */
    private fun quoteForScript(path: Path): String = buildString {
        append('"')
        for (c in path.toScriptPath()) {
            when (c) {
                '"' -> append("\\\"")
                '\\' -> append("\\\\")
                else -> append(c)
            }
        }
        append('"')
    }

    /** Keeps a value on one line of a script comment. */
    private fun sanitizeLine(value: String): String = value.replace("\n", " ").replace("\r", " ")

    /**
     * The header keys a converted FIT carries over from its source master.
     */
    private val CARRIED_KEYS = listOf(
        "IMAGETYP",
        "GAIN", "OFFSET", "READOUTM", "SET-TEMP", "CCD-TEMP",
        "EXPOSURE", "EXPTIME",
        "FILTER", "ROTATOR", "XBINNING", "YBINNING",
        "DATE-OBS", "NFMASTER", "NFSUBS", "NFBUILD",
    )
}
