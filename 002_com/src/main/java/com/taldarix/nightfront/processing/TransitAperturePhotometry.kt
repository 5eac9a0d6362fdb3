package com.taldarix.nightfront.processing

import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.time.Duration
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** Runs AperturePhotometry headless from a generated wrapper script and reads back what it
 *  produced. Completion is judged from the output files and from a marker the wrapper writes,
 *  never from PixInsight's exit code. */
object TransitAperturePhotometry {

    /** The install-relative path of the AperturePhotometry script. */
    val scriptPathParts: List<String> = listOf(
        "src", "scripts", "AperturePhotometry", "AperturePhotometry.js"
    )

    /** The install-relative path of AperturePhotometry's configuration script, whose declared
     *  setting names are checked before a run. */
    val configPathParts: List<String> = listOf(
        "src", "scripts", "AperturePhotometry", "AperturePhotometryConfig.js"
    )

    /** Every setting the wrapper writes, in the order it writes them. A declared setting outside
     *  this list would keep the user's own stored value. */
    private val settingKeys: List<String> = listOf(
        "version", "settingsVersion", "targetFiles", "referenceFile", "detectionFile", "starSource",
        "detection", "maxStars", "roiEnabled", "roi", "objectEnabled", "objectName", "objectRA",
        "objectDec", "objectSearchRadius", "catalogId", "catalogBand", "fallbackBand",
        "vizierServer", "catalogMagnitudeLow", "catalogMagnitudeHigh", "useVSX",
        "objectCatalogEnabled", "objectCatalogId", "objectCatalogBrightest", "objectCatalogFaintest",
        "imageObjectsEnabled", "targetListEnabled", "targetListFile", "overrideCatalogMagnitudes",
        "photometryMode", "psfFunction", "psfCircular", "growth", "apertureRadius", "apertureFWHM",
        "backgroundMode", "annulusInner", "annulusOuter", "estimateGain", "gain", "cameraBits",
        "normalizeByExposure", "calibrateMagnitudes", "includeUnvalidated", "zeroPoint",
        "writeDataToFile", "outputFile", "outputFormat", "csvLayout", "outputText",
        "nonInteractive", "title", "observer", "showBackgroundRegions", "showObject", "lineWidth",
        "measuredColor", "rejectedColor", "annulusColor", "samplingColor", "roiColor",
        "objectColor", "comparisonColor", "catalogObjectColor", "imageObjectColor", "checkColor"
    )

    /** One setting declaration, `[ "name", DataType.X ]` or `[ "name", ExtDataType.X ]`,
     *  capturing the name. */
    private val settingDeclarationRegex =
        Regex("""\[\s*"(\w+)",\s*(?:Ext)?DataType\.\w+\s*]""")

    /** The setting names declared between PhotometryConfiguration and its SetDefaults(), or null
     *  when that section or any declaration in it can't be found. */
    fun parseSettingNames(configText: String): List<String>? {
        val start = configText.indexOf("PhotometryConfiguration")
        if (start < 0) return null
        val end = configText.indexOf("SetDefaults()", start)
        if (end <= start) return null
        val names = settingDeclarationRegex.findAll(configText.substring(start, end))
            .map { it.groupValues[1] }.toList()
        return names.takeIf { it.isNotEmpty() }
    }

    /** The declared settings the wrapper does not write; null when no settings list can be
     *  read. */
    fun findUnknownSettings(configText: String): List<String>? =
        parseSettingNames(configText)?.filterNot { it in settingKeys }

    /** Whether the configuration declares imageObjectsEnabled; false when no settings list can
     *  be read. */
    fun hasImageObjectsSetting(configText: String): Boolean =
        parseSettingNames(configText)?.contains("imageObjectsEnabled") ?: false

    /** Why the run cannot start, or null to go. */
    fun checkSetupProblem(
        capabilities: PixInsightCapabilities,
        scriptPath: Path?,
        solverScriptPath: Path?,
        configText: String?
    ): String? {
        if (capabilities.version == null) {
            return "PixInsight's version can't be read, and AperturePhotometry runs from " +
                "NightFront only on PixInsight 1.9.6 or later"
        }
        if (!capabilities.isVersionAtLeastCurrent) {
            return "PixInsight ${capabilities.version} cannot run AperturePhotometry from " +
                "NightFront; it needs 1.9.6 or later"
        }
        if (scriptPath == null) {
            return "AperturePhotometry was not found in this PixInsight install " +
                "(src/scripts/AperturePhotometry/AperturePhotometry.js)"
        }
        if (solverScriptPath == null) {
            return "ImageSolver was not found in this PixInsight install " +
                "(src/scripts/ImageSolver/ImageSolver.js)"
        }
        if (configText == null) {
            return "AperturePhotometry's configuration (AperturePhotometryConfig.js) " +
                "could not be read"
        }
        val unknown = findUnknownSettings(configText)
            ?: return "AperturePhotometry's configuration (AperturePhotometryConfig.js) has no " +
                "settings list this NightFront can read"
        if (unknown.isNotEmpty()) {
            return "this AperturePhotometry has settings NightFront does not set " +
                "(${unknown.joinToString(", ")}): your own stored values would be used " +
                "— update NightFront"
        }
        return null
    }

    /** True when the point has finite coordinates inside a width × height image. */
    fun LocatedPoint?.isOnImage(width: Int, height: Int): Boolean {
        if (this == null) return false
        val x = x ?: return false
        val y = y ?: return false
        return x.isFinite() && y.isFinite() && x in 0.0..<width.toDouble() && y in 0.0..<height.toDouble()
    }

    /** The outcome of placing the host and comparison stars on the detection image. */
    sealed class PlacementResult {
        data class Refused(val reason: String) : PlacementResult()
        data class Ok(val roi: Roi, val offImage: List<String>) : PlacementResult()
    }

    /** The ROI around the host star and every comparison star on the image, with a margin of
     *  60 arcsec (at least 32 px, 64 px without a usable scale), clamped to the image. Stars
     *  off the image are reported by key. */
    fun planRoi(
        width: Int,
        height: Int,
        arcsecPerPixel: Double?,
        hostKey: String,
        hostPoint: LocatedPoint?,
        stars: List<Pair<String, LocatedPoint?>>
    ): PlacementResult {
        if (width <= 0 || height <= 0) {
            return PlacementResult.Refused("the solved detection image has no size")
        }
        if (!hostPoint.isOnImage(width, height)) {
            val x = hostPoint?.x
            val y = hostPoint?.y
            val reason = if (x != null && y != null) {
                "the host star $hostKey lies off the detection image " +
                    "(at ${x.toInt()}, ${y.toInt()} on a $width×$height image)"
            } else {
                "the host star $hostKey could not be placed on the solved detection image"
            }
            return PlacementResult.Refused(reason)
        }
        val onImage = stars.filter { it.second.isOnImage(width, height) }
        val offImage = stars.filterNot { it.second.isOnImage(width, height) }.map { it.first }
        val points = listOf(hostPoint!!) + onImage.map { it.second!! }
        val scale = arcsecPerPixel?.takeIf { it.isFinite() && it > 0.0 }
        val margin = if (scale == null) 64 else max(32, ceil(60.0 / scale).toInt())
        val xs = points.map { it.x!! }
        val ys = points.map { it.y!! }
        return PlacementResult.Ok(
            roi = Roi(
                x0 = max(0, floor(xs.min()).toInt() - margin),
                y0 = max(0, floor(ys.min()).toInt() - margin),
                x1 = min(width, floor(xs.max()).toInt() + 1 + margin),
                y1 = min(height, floor(ys.max()).toInt() + 1 + margin)
            ),
            offImage = offImage
        )
    }

    data class Roi(val x0: Int, val y0: Int, val x1: Int, val y1: Int)

    /** The median of the finite positive values when every one of them lies within 1 % of it,
     *  else null. */
    fun agreeingMedian(values: List<Double?>): Double? {
        val sorted = values.filterNotNull().filter { it.isFinite() && it > 0.0 }.sorted()
        if (sorted.isEmpty()) return null
        val median = sorted[sorted.size / 2]
        return median.takeIf { sorted.all { abs(it - median) <= 0.01 * median } }
    }

    /** Everything the generated wrapper needs. */
    data class WrapperRun(
        val apScript: Path,
        val targets: List<Path>,
        val detection: Path,
        val outputFile: Path,
        val objectName: String,
        val objectRaDeg: Double,
        val objectDecDeg: Double,
        val roi: Roi,
        val marker: Path,
        val gainEPerAdu: Double?,
        /** When true the catalog is left empty; otherwise GaiaDR3SynPhot is set. */
        val objectCategories: Boolean
    )

    /** A problem for the first path that holds an apostrophe, which the wrapper cannot pass to
     *  AperturePhotometry, or null when there is none. */
    fun findApostropheProblem(paths: List<Path>): String? {
        val hostile = paths.firstOrNull { '\'' in it.toString() } ?: return null
        return "a calibrated frame's path holds a ' (${hostile.fileName}), which " +
            "AperturePhotometry cannot be given from a script — rename the folder"
    }

    /** A JSON value as a JS string literal, its double quotes written as two single quotes. */
    private fun quoteJs(json: String): String = PixInsightScriptWriter.jsStringLiteral(json.replace("\"", "''"))

    private fun toPlainDecimal(value: Double): String = java.math.BigDecimal.valueOf(value).toPlainString()

    /** The JS source of every setting's value, in the order the wrapper sets them. */
    fun buildSettings(run: WrapperRun): Map<String, String> {
        val roi = run.roi
        val gainValue = run.gainEPerAdu?.takeIf { it.isFinite() && it > 0.0 }
            ?.let { toPlainDecimal(it) } ?: "0"
        return linkedMapOf(
            "version" to PixInsightScriptWriter.jsStringLiteral("2.2.0"),
            "settingsVersion" to "2",
            "targetFiles" to "__nfTargetsParam",
            "referenceFile" to PixInsightScriptWriter.jsStringLiteral(""),
            "detectionFile" to PixInsightScriptWriter.quotedPath(run.detection),
            "starSource" to "3",
            "detection" to quoteJs(
                """{"structureLayers":5,"minStructureSize":0,"hotPixelFilterRadius":1,""" +
                    """"noiseReductionFilterRadius":0,"minSNR":5,"peakResponse":0.8,""" +
                    """"maxDistortion":0.6,"upperLimit":0.95,"allowClusteredSources":false}"""
            ),
            "maxStars" to "0",
            "roiEnabled" to "true",
            "roi" to quoteJs("{\"x0\":${roi.x0},\"y0\":${roi.y0},\"x1\":${roi.x1},\"y1\":${roi.y1}}"),
            "objectEnabled" to "true",
            "objectName" to PixInsightScriptWriter.quotedAsciiText(run.objectName),
            "objectRA" to toPlainDecimal(run.objectRaDeg),
            "objectDec" to toPlainDecimal(run.objectDecDeg),
            "objectSearchRadius" to toPlainDecimal(30.0),
            "catalogId" to PixInsightScriptWriter.jsStringLiteral(
                if (run.objectCategories) "" else "GaiaDR3SynPhot"
            ),
            "catalogBand" to PixInsightScriptWriter.jsStringLiteral(""),
            "fallbackBand" to PixInsightScriptWriter.jsStringLiteral(""),
            "vizierServer" to PixInsightScriptWriter.jsStringLiteral("https://vizier.cds.unistra.fr/"),
            "catalogMagnitudeLow" to "0",
            "catalogMagnitudeHigh" to "16",
            "useVSX" to "false",
            "objectCatalogEnabled" to "false",
            "objectCatalogId" to PixInsightScriptWriter.jsStringLiteral(
                "GaiaDR3_XPSD"
            ),
            "objectCatalogBrightest" to PixInsightScriptWriter.jsStringLiteral(""),
            "objectCatalogFaintest" to PixInsightScriptWriter.jsStringLiteral(""),
            "imageObjectsEnabled" to "true",
            "targetListEnabled" to "false",
            "targetListFile" to PixInsightScriptWriter.jsStringLiteral(""),
            "overrideCatalogMagnitudes" to "true",
            "photometryMode" to "2",
            "psfFunction" to "PSFunction.Auto",
            "psfCircular" to "false",
            "growth" to "0.8",
            "apertureRadius" to "6",
            "apertureFWHM" to "3.5",
            "backgroundMode" to "0",
            "annulusInner" to "2.5",
            "annulusOuter" to "4",
            "estimateGain" to "true",
            "gain" to gainValue,
            "cameraBits" to "16",
            "normalizeByExposure" to "false",
            "calibrateMagnitudes" to "false",
            "includeUnvalidated" to "false",
            "zeroPoint" to "0",
            "writeDataToFile" to "true",
            "outputFile" to PixInsightScriptWriter.quotedPath(run.outputFile),
            "outputFormat" to "2",
            "csvLayout" to "1",
            "outputText" to "true",
            "nonInteractive" to "true",
            "title" to PixInsightScriptWriter.jsStringLiteral(""),
            "observer" to PixInsightScriptWriter.jsStringLiteral(""),
            "showBackgroundRegions" to "true",
            "showObject" to "true",
            "lineWidth" to "1",
            "measuredColor" to "0xff20ff20", // green
            "rejectedColor" to "0xffff4040",
            "annulusColor" to "0x80ffff40", // yellow
            "samplingColor" to "0xa040c0ff", // blue
            "roiColor" to "0xffffd000", // yellow
            "objectColor" to "0xffff40ff", // magenta
            "comparisonColor" to "0xffff9020",
            "catalogObjectColor" to "0xffffffff",
            "imageObjectColor" to "0xffb090ff",
            "checkColor" to "0xff00ffff" // cyan
        )
    }

    /** True for "nightfront-" followed by 8 digits, a dash and 6 digits, in any case. */
    fun isNightfrontStamp(token: String): Boolean = NIGHTFRONT_STAMP_REGEX.matches(token)

    private val NIGHTFRONT_STAMP_REGEX = Regex(Regex.escape("nightfront-") + """\d{8}-\d{6}""", RegexOption.IGNORE_CASE)

    /** JS lines that read PixInsight's version into __nfPiVersion, leaving it null when any
     *  part can't be read. */
    private val markerScriptLines = listOf(
        "var __nfPi = [CoreApplication.versionMajor, CoreApplication.versionMinor, CoreApplication.versionRelease, CoreApplication.versionBuild];",
        "var __nfPiVersion = null;",
        "try { if (__nfPi.every(function (n) { return typeof n == \"number\" && isFinite(n); })) __nfPiVersion = __nfPi.join(\".\"); } catch (e) {}"
    )

    /** The wrapper script: it refuses PixInsight builds below 1707, sets every setting, includes
     *  AperturePhotometry, then writes a JSON marker with the script's result and PixInsight's
     *  version. */
    fun buildWrapperScript(run: WrapperRun, generatedAt: String, appVersion: String): String = buildString {
        appendLine("#engine v8")
        appendLine("// NightFront ${PixInsightScriptWriter.singleLineText(appVersion)} - AperturePhotometry wrapper generated ${PixInsightScriptWriter.singleLineText(generatedAt)}.")
        appendLine("// Do not edit - NightFront regenerates this file on every run (transit study section 13.2).")
        appendLine("CoreApplication.ensureMinimumVersion(1, 9, 4);")
        appendLine("#iflt __PI_BUILD__ 1707")
        appendLine("#error NightFront: AperturePhotometry needs PixInsight 1.9.6 or later.")
        appendLine("#endif")
        appendLine("var __resultPath = ${PixInsightScriptWriter.quotedPath(run.marker)};")
        appendLine("var __nfTargets = [];")
        run.targets.forEach { appendLine("__nfTargets.push(${PixInsightScriptWriter.quotedPath(it)});") }
        // Double quotes become two single quotes, as in quoteJs.
        appendLine("var __nfTargetsParam = JSON.stringify(__nfTargets).replace(/\"/g, \"''\");")
        val values = buildSettings(run)
        for (key in settingKeys) {
            val literal = values[key] ?: error("no value for AperturePhotometry key $key")
            appendLine("Parameters.set(\"config_$key\", $literal);")
        }
        appendLine("Parameters.set(\"non_interactive\", true);")
        appendLine("#include ${PixInsightScriptWriter.quotedPath(run.apScript)}")
        appendLine("// AperturePhotometry's main() has run and returned: NightFront's marker (never the exit code).")
        appendLine("var __nfResult = Runtime.jsScriptResult;")
        appendLine("var __nfInfo = Runtime.jsScriptInformation;")
        markerScriptLines.forEach { appendLine(it) }
        appendLine("var __nfMarker = new File;")
        appendLine("__nfMarker.createForWriting(__resultPath);")
        appendLine(
            "__nfMarker.outText(JSON.stringify({ version: 1, returned: true, " +
                "result: (typeof __nfResult == \"number\" && isFinite(__nfResult)) ? __nfResult : null, " +
                "information: (__nfInfo === null || __nfInfo === undefined) ? null : " +
                "String(__nfInfo).replace(/[^\\x20-\\x7e]/g, \"?\"), " +
                "finishedAt: new Date().toISOString(), " +
                "pixInsight: __nfPiVersion }));"
        )
        appendLine("__nfMarker.close();")
    }

    /** Time allowed for a run: 10 minutes plus 15 seconds per frame. */
    fun runTimeout(frameCount: Int): Duration =
        Duration.ofMinutes(10L).plusSeconds(15L * frameCount.coerceAtLeast(0))

    @Serializable
    data class Marker(
        val version: Int = 1,
        val returned: Boolean = false,
        val result: Double? = null,
        val information: String? = null,
        val finishedAt: String? = null,
        /** PixInsight's version as the wrapper read it, or null when it could not be read. */
        val pixInsight: String? = null
    )

    /** The PixInsight version the marker recorded, parsed. */
    fun readPixInsightStatus(marker: Path): Version2? =
        Version2.VersionLookup.parse(readMarker(marker)?.pixInsight)

    fun readMarker(path: Path): Marker? = runCatching {
        if (Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) {
            json.decodeFromString(Marker.serializer(), Files.readString(path))
        } else {
            null
        }
    }.getOrNull()

    sealed class Outcome {
        data class Measured(val images: Int?, val catalogFailures: List<String>) : Outcome()
        data class Errors(val errors: List<String>) : Outcome()
        data class Failed(val reason: String) : Outcome()
    }

    /** Interprets a finished run from its marker and its output files; the files are judged
     *  against `freshAfter` less 2000 ms. */
    fun collectOutcome(
        outputDir: Path,
        outputStem: String,
        marker: Path,
        expectedOutputs: Set<String>,
        freshAfter: Long
    ): Outcome {
        val marked = readMarker(marker)?.takeIf { it.returned }
        val errorsCsv = outputDir.resolve("$outputStem-errors.csv")
        val errorLines = readErrorRows(errorsCsv)
        if (marked == null) {
            val reason = if (errorLines.isNotEmpty()) {
                "AperturePhotometry stopped: ${errorLines.first()}"
            } else {
                "PixInsight exited before AperturePhotometry returned — nothing was measured " +
                    "(an older PixInsight, or a script that did not load)"
            }
            return Outcome.Failed(reason)
        }
        return when (TransitAudit.apState(outputDir, expectedOutputs, freshAfter - 2000)) {
            TransitAudit.ApState.COMPLETE -> Outcome.Measured(
                images = marked.result?.takeIf { it.isFinite() }?.toInt(),
                catalogFailures = TransitAudit.errorCatalog(errorsCsv)
            )
            TransitAudit.ApState.ERRORS -> Outcome.Errors(errorLines.ifEmpty { listOf("its errors file holds rows") })
            else -> {
                val reason = if (errorLines.isNotEmpty()) {
                    "AperturePhotometry reported: ${errorLines.first()}"
                } else {
                    "AperturePhotometry returned without measuring every calibrated frame"
                }
                Outcome.Failed(reason)
            }
        }
    }

    /** The rows of the errors CSV as "<frame>: <error>" when it has an Error column, the raw
     *  joined rows otherwise; empty when the file is missing, one line when it can't be read. */
    fun readErrorRows(errorsCsv: Path): List<String> {
        if (!Files.isRegularFile(errorsCsv, LinkOption.NOFOLLOW_LINKS)) return emptyList()
        val rows = TransitAudit.readCsvRows(errorsCsv)
            ?: return listOf("${errorsCsv.fileName} could not be read")
        val header = rows.firstOrNull() ?: return emptyList()
        val errorColumn = header.indexOfFirst { it.trim().equals("Error", true) }
        if (errorColumn < 0) return rows.map { it.joinToString(",") }
        val imageColumn = header.indexOfFirst { it.trim().equals("Image", true) }
        return rows.drop(1).map { row ->
            val image = row.getOrNull(imageColumn)?.trim().orEmpty()
            val error = row.getOrNull(errorColumn)?.trim().orEmpty()
            if (image.isEmpty()) error else "${image.replace('\\', '/').substringAfterLast('/')}: $error"
        }
    }

    /** The four CSV file names AperturePhotometry writes for an output stem. */
    fun outputFileNames(outputStem: String): List<String> =
        listOf("$outputStem-header.csv", "$outputStem-images.csv", "$outputStem-data.csv", "$outputStem-errors.csv")

    private val json = Json { ignoreUnknownKeys = true; isLenient = true }
}
