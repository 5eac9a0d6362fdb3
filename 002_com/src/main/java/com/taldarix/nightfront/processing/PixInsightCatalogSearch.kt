package com.taldarix.nightfront.processing

import java.nio.file.Files
import java.nio.file.Path
import java.time.Duration
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Star-catalog searches for comparison stars through PixInsight's own catalog
 * processes: the Gaia process for the Synthetic BVR (gaia-dr3-bvr) database and
 * the APASS process for APASS DR10 (apass-dr10).
 *
 * The searches run through a generated script that writes its answers as JSON
 * to a result file under the work directory; this class never reads a catalog
 * file itself.
 */
object PixInsightCatalogSearch {

    /** The two catalogs NightFront searches, the first listed being tried first. */
    val catalogs = listOf("gaia-dr3-bvr", "apass-dr10")

    /**
     * One catalog's answer: the stars, or the reason the catalog gave none (its
     * search failed or was never run). For a partly configured BVR database,
     * [filesNotSet] of its [filesTotal] files are missing; both are null otherwise.
     */
    data class Answer(
        val catalog: String,
        val stars: List<Star>?,
        val failure: String?,
        val filesNotSet: Int? = null,
        val filesTotal: Int? = null,
    )

    /** One catalog star: position, V magnitude and, when the catalog has one, B magnitude. */
    data class Star(val raDeg: Double, val decDeg: Double, val vMag: Double, val bMag: Double?)

    /** The cone to search: its center and radius in degrees and the faintest V magnitude wanted. */
    data class Cone(val raDeg: Double, val decDeg: Double, val radiusDeg: Double, val faintestV: Double)

    data class Request(
        val cone: Cone,
        val catalogs: List<String>,
        val resultPath: Path,
        /** The search's source limit; an answer that reaches it counts as cut. */
        val sourceLimit: Int = 200000,
    )

    /** The result file the search script writes. */
    @Serializable
    data class SearchResult(
        val version: Int = 0,
        val startedAt: String? = null,
        /** On the script's final write only; its absence means PixInsight stopped first. */
        val finishedAt: String? = null,
        val catalogs: List<CatalogResult> = emptyList(),
        /** The reason the whole search failed. */
        val error: String? = null,
    )

    fun parseSearchResult(text: String): SearchResult =
        jsonFormat.decodeFromString(SearchResult.serializer(), text.removePrefix("\uFEFF"))

    /**
     * A single catalog's part of the answer, stars each as
     * `[ra, dec, V, B-or-null]` numeric arrays (nulls where PixInsight's value
     * was not a finite number). [databaseFiles] is the file names (not paths)
     * of the process's configured database files, null when the list could not
     * be read or was not asked for.
     */
    @Serializable
    data class CatalogResult(
        val catalog: String,
        val ok: Boolean = false,
        val error: String? = null,
        val stars: List<List<Double?>> = emptyList(),
        val databaseFiles: List<String>? = null,
    )

    private val searchTimeout = Duration.ofMinutes(4)
    /** Tolerant of keys this class does not read. */
    private val jsonFormat = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }

    /**
     * Runs the catalog searches through PixInsight in one process, with the
     * script and its JSON result file in [workDir]. Throws IllegalStateException
     * when PixInsight did not start or wrote no result, and CancellationException
     * when the run was cancelled; each catalog's own failure is reported in its
     * [Answer].
     */
    fun search(
        exe: Path,
        cone: Cone,
        catalogs: List<String>,
        workDir: Path,
        engine: ProcessingEngine,
        generatedAt: String,
        appVersion: String,
        isCancelled: () -> Boolean = { false },
        timeout: Duration = searchTimeout,
    ): List<Answer> {
        Files.createDirectories(workDir)
        val result = workDir.resolve("catalog-search.json")
        val script = workDir.resolve("catalog-search.js")
        // A previous run's file must never answer for this one.
        Files.deleteIfExists(result)
        Files.writeString(script, buildScript(Request(cone, catalogs, result), generatedAt, appVersion))
        val scriptLog = workDir.resolve("catalog-search.js.log")
        val outcome = engine.runStack(
            PixInsightRunRequest(exe, script, scriptLog, result, timeout, resultIsCallerParsed = true),
            { },
            isCancelled,
        )
        if (outcome is RunOutcome.NotStarted) throw IllegalStateException("PixInsight did not start: ${outcome.reason}")
        if (outcome is RunOutcome.Cancelled) throw CancellationException("cancelled")

        val outcomeNote = (outcome as? RunOutcome.Failed)?.reason
        val parsed = runCatching { parseSearchResult(Files.readString(result)) }.getOrNull()
            ?: throw IllegalStateException("PixInsight wrote no catalog result" +
                (outcomeNote?.let { " ($it)" } ?: ""))
        // A dead instance answered for what it could; the rest say why they weren't searched.
        return buildAnswers(parsed, catalogs, skippedNote = if (parsed.finishedAt == null) outcomeNote else null)
    }

    /**
     * The search script for the requested catalogs: each catalog process's own
     * search command (position, radius, magnitude range, source limit), with the
     * source tables' position and magnitude columns. It loads no catalog file itself.
     */
    fun buildScript(request: Request, generatedAt: String, appVersion: String): String = buildString {
        val cone = request.cone
        appendLine("#engine v8")
        appendLine("// NightFront ${PixInsightScriptWriter.singleLineText(appVersion)} - local catalog search script generated ${PixInsightScriptWriter.singleLineText(generatedAt)}.")
        appendLine("// Do not edit - NightFront regenerates this file for every comparison-star lookup.")
        appendLine("// Reads PixInsight's XPSD catalogs ONLY through their own search command (never the files).")
        appendLine("CoreApplication.ensureMinimumVersion(1, 9, 4);")
        appendLine()
        appendLine("var __resultPath = ${PixInsightScriptWriter.quotedPath(request.resultPath)};")
        appendLine("var __centerRA = ${formatDouble(cone.raDeg)};")
        appendLine("var __centerDec = ${formatDouble(cone.decDeg)};")
        appendLine("var __radius = ${formatDouble(cone.radiusDeg)};")
        appendLine("var __faintest = ${formatDouble(cone.faintestV)};")
        appendLine("var __limit = ${request.sourceLimit};")
        append("var __catalogs = [")
        request.catalogs.forEachIndexed { i, id ->
            if (i > 0) append(", ")
            append(PixInsightScriptWriter.jsStringLiteral(id))
        }
        appendLine("];")
        appendLine("var __startedAt = new Date().toISOString();")
        appendLine("var __results = [];")
        appendLine("var __error = null;")
        appendLine()
        appendLine("// Printable ASCII only: PixInsight's writer keeps a character's low byte.")
        appendLine("function __ascii(s) {")
        appendLine("   if (s === null || s === undefined) return null;")
        appendLine("   var k = String(s);")
        appendLine("   var a = \"\";")
        appendLine("   for (var j = 0; j < k.length; ++j) {")
        appendLine("      var ch = k.charCodeAt(j);")
        appendLine("      a += (ch >= 32 && ch < 127) ? k.charAt(j) : \"?\";")
        appendLine("   }")
        appendLine("   return a;")
        appendLine("}")
        appendLine()
        appendLine("function __num(x) {")
        appendLine("   return (typeof x === \"number\" && isFinite(x)) ? x : null;")
        appendLine("}")
        appendLine()
        appendLine("function __writeResult(finishedAt) {")
        appendLine("   var f = new File;")
        appendLine("   f.createForWriting(__resultPath);")
        appendLine("   f.outText(JSON.stringify({ version: 1, startedAt: __startedAt, finishedAt: finishedAt, " +
            "catalogs: __results, error: __ascii(__error) }));")
        appendLine("   f.close();")
        appendLine("}")
        appendLine()
        appendLine("// One catalog's server, fresh for each call (AstronomicalCatalogs.js: GaiaDR3BVRXPSDCatalog, APASSDR10XPSDCatalog).")
        appendLine("function __server(id) {")
        appendLine("   var s;")
        appendLine("   if (id == ${PixInsightScriptWriter.jsStringLiteral("gaia-dr3-bvr")}) {")
        appendLine("      if (typeof Gaia == \"undefined\") throw new Error(\"this PixInsight has no Gaia process\");")
        appendLine("      if (Gaia.DataRelease_3_BVR === undefined)")
        appendLine("         throw new Error(\"this PixInsight's Gaia process has no Synthetic BVR catalog\");")
        appendLine("      s = new Gaia;")
        appendLine("      s.dataRelease = Gaia.DataRelease_3_BVR;")
        appendLine("      return s;")
        appendLine("   }")
        appendLine("   if (id == ${PixInsightScriptWriter.jsStringLiteral("apass-dr10")}) {")
        appendLine("      if (typeof APASS == \"undefined\") throw new Error(\"this PixInsight has no APASS process\");")
        appendLine("      if (APASS.DataRelease_10 === undefined)")
        appendLine("         throw new Error(\"this PixInsight's APASS process has no DR10 catalog\");")
        appendLine("      s = new APASS;")
        appendLine("      s.dataRelease = APASS.DataRelease_10;")
        appendLine("      return s;")
        appendLine("   }")
        appendLine("   throw new Error(\"unknown catalog \" + id);")
        appendLine("}")
        appendLine()
        appendLine("// The file names (never folders) of the process's database files, null when the list cannot be read.")
        appendLine("function __fileNames(info) {")
        appendLine("   try {")
        appendLine("      var P = info.databaseFilePaths;")
        appendLine("      if (P === undefined || P === null) return null;")
        appendLine("      var names = [];")
        appendLine("      for (var i = 0; i < P.length; ++i) {")
        appendLine("         var row = P[i];")
        appendLine("         var p = String((typeof row === \"string\") ? row : (row && row.length > 0 ? row[0] : \"\"));")
        appendLine("         var k = Math.max(p.lastIndexOf(\"/\"), p.lastIndexOf(\"\\\\\"));")
        appendLine("         names.push(__ascii(k >= 0 ? p.substring(k + 1) : p));")
        appendLine("      }")
        appendLine("      return names;")
        appendLine("   } catch (e) {")
        appendLine("      return null;")
        appendLine("   }")
        appendLine("}")
        appendLine()
        appendLine("function __search(id) {")
        appendLine("   var info = __server(id);")
        appendLine("   info.command = \"get-info\";")
        appendLine("   info.verbosity = 0;")
        appendLine("   info.executeGlobal();")
        appendLine("   if (!info.isValid)")
        appendLine("      return { catalog: id, ok: false, error: \"" +
            "no database files are configured for it in PixInsight" + "\" };")
        appendLine("   var gaia = id == ${PixInsightScriptWriter.jsStringLiteral("gaia-dr3-bvr")};")
        appendLine("   // The configured database files' names, from the same get-info (a partly set BVR answers with fewer stars).")
        appendLine("   var files = gaia ? __fileNames(info) : null;")
        appendLine("   var s = __server(id);")
        appendLine("   s.command = \"search\";")
        appendLine("   s.centerRA = __centerRA;")
        appendLine("   s.centerDec = __centerDec;")
        appendLine("   s.radius = __radius;")
        appendLine("   s.magnitudeLow = -1.5;")
        appendLine("   s.magnitudeHigh = __faintest;")
        appendLine("   s.sourceLimit = __limit;")
        appendLine("   s.verbosity = 0;")
        appendLine("   s.generateTextOutput = false;")
        appendLine("   if (gaia) {")
        appendLine("      // Every source: the stars without Gaia proper motions are needed for complete fields.")
        appendLine("      s.exclusionFlags = 0;")
        appendLine("      s.inclusionFlags = 0;")
        appendLine("      s.sortBy = Gaia.SortBy_G;")
        appendLine("   } else {")
        appendLine("      // APASSFlag.NoMag_V (0x0001, PixInsight's APASSFlag header): no source without a V.")
        appendLine("      s.exclusionFlags = 0x0001;")
        appendLine("      s.sortBy = APASS.SortBy_V;")
        appendLine("   }")
        appendLine("   if (!s.executeGlobal())")
        appendLine("      return { catalog: id, ok: false, error: \"the search command failed\" };")
        appendLine("   var S = s.sources;")
        appendLine("   if (S.length >= __limit)")
        appendLine("      return { catalog: id, ok: false, error: \"the answer was cut at \" + __limit + \" sources\" };")
        appendLine("   var stars = [];")
        appendLine("   for (var i = 0; i < S.length; ++i) {")
        appendLine("      var r = S[i];")
        appendLine("      if (gaia) {")
        appendLine("         // Synthetic BVR: V in the G slot, B in the BP slot.")
        appendLine("         stars.push([__num(r[Gaia.sources_ra]), __num(r[Gaia.sources_dec]),")
        appendLine("            __num(r[Gaia.sources_magG]), __num(r[Gaia.sources_magBP])]);")
        appendLine("      } else {")
        appendLine("         // The flags are item 14 (AstronomicalCatalogs.js); APASSFlag.NoMag_B is 0x0002.")
        appendLine("         var b = (r[14] & 0x0002) ? null : __num(r[APASS.sources_mag_B]);")
        appendLine("         stars.push([__num(r[APASS.sources_ra]), __num(r[APASS.sources_dec]),")
        appendLine("            __num(r[APASS.sources_mag_V]), b]);")
        appendLine("      }")
        appendLine("   }")
        appendLine("   return { catalog: id, ok: true, error: null, stars: stars, databaseFiles: files };")
        appendLine("}")
        appendLine()
        appendLine("try {")
        appendLine("   for (var n = 0; n < __catalogs.length; ++n) {")
        appendLine("      var res;")
        appendLine("      try {")
        appendLine("         res = __search(__catalogs[n]);")
        appendLine("      } catch (e) {")
        appendLine("         res = { catalog: __catalogs[n], ok: false, error: __ascii(e && e.message ? e.message : e) };")
        appendLine("      }")
        appendLine("      if (!res.ok) res.error = __ascii(res.error);")
        appendLine("      __results.push(res);")
        appendLine("      __writeResult(null);")
        appendLine("      if (res.ok) break;")
        appendLine("   }")
        appendLine("} catch (e) {")
        appendLine("   __error = e && e.message ? e.message : String(e);")
        appendLine("}")
        appendLine("__writeResult(new Date().toISOString());")
    }

    private fun formatDouble(value: Double): String = String.format(Locale.ROOT, "%.7f", value)

    /**
     * Pure answer assembly, in catalog order: the first catalog that gives stars
     * ends the list. A catalog without a result takes [skippedNote], else the
     * whole search's error, else a note that PixInsight stopped first. A partly
     * configured BVR database is reported with how many of its five files are missing.
     */
    fun buildAnswers(result: SearchResult?, catalogs: List<String>, skippedNote: String?): List<Answer> = buildList {
        var settled = false
        for (id in catalogs) {
            if (settled) continue
            val answer = if (result != null && result.error != null && result.catalogs.none { it.catalog == id }) {
                Answer(id, null, skippedNote ?: result.error)
            } else {
                val catalog = result?.catalogs?.firstOrNull { it.catalog == id }
                when {
                    catalog == null -> Answer(id, null, skippedNote ?: "PixInsight stopped before searching it")
                    !catalog.ok -> Answer(id, null, catalog.error ?: "the search failed")
                    else -> {
                        val filesTotal = if (id == "gaia-dr3-bvr") countDatabaseFiles(catalog.databaseFiles) else null
                        if (filesTotal != null && filesTotal < 5)
                            Answer(id, toStars(catalog), null, filesNotSet = 5 - filesTotal, filesTotal = 5)
                        else Answer(id, toStars(catalog), null)
                    }
                }
            }
            add(answer)
            if (answer.stars != null) settled = true
        }
    }

    /**
     * How many distinct BVR database files numbered 1 to 5 are among [names],
     * read from the number at the end of each file name; null when there is none.
     */
    fun countDatabaseFiles(names: List<String>?): Int? {
        val numbers = (names ?: emptyList())
            .mapNotNull { fileName -> fileNamePattern.find(fileName)?.groupValues?.get(1)?.toIntOrNull() }
            .filter { it in 1..5 }.toSet()
        return if (numbers.isNotEmpty()) numbers.size else null
    }

    private val fileNamePattern = Regex("""(?i)^gdr3-bvr-.*-0*(\d+)\.xpsd$""")

    /**
     * The result's rows as stars: a row without a valid position or a finite V
     * magnitude is dropped, a missing B is kept as null.
     */
    fun toStars(catalog: CatalogResult): List<Star> = catalog.stars.mapNotNull { row ->
        val ra = row.getOrNull(0)?.takeIf { it.isFinite() && it in 0.0..360.0 } ?: return@mapNotNull null
        val dec = row.getOrNull(1)?.takeIf { it.isFinite() && it in -90.0..90.0 } ?: return@mapNotNull null
        val vMag = row.getOrNull(2)?.takeIf { it.isFinite() } ?: return@mapNotNull null
        val bMag = row.getOrNull(3)?.takeIf { it.isFinite() }
        Star(ra, dec, vMag, bMag)
    }
}
