package com.taldarix.nightfront.processing

import java.nio.file.Files
import java.nio.file.Path
import java.time.Duration
import java.util.Locale
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Plate-solves Sky gallery images with PixInsight's own ImageSolver, offline only: the Gaia
 * astrometric index and the local Gaia XPSD star database installed on the machine.
 * A machine without them is refused by the generated script before it solves anything.
 */
object PixInsightGallerySolve {
    /**
     * One image to solve: where it is, where the result goes, the ImageSolver script to include,
     * and any coordinates or scale the user gave.
     *
     * [raDeg] and [decDeg] seed `S.metadata.ra/dec` as the solve's hint and [scaleArcsecPerPx] seeds
     * `S.metadata.resolution` as degrees per pixel. Seeds guide a solve; the solved WCS is what the
     * result reports.
     */
    data class Request(
        /** The image to solve. */
        val image: Path,
        /** Where the result JSON goes. */
        val resultPath: Path,
        /** The ImageSolver script the generated script includes. */
        val imageSolverScript: Path,
        val raDeg: Double?,
        val decDeg: Double?,
        val scaleArcsecPerPx: Double?,
    )

    /**
     * What one Solve produced.
     *
     * [Answered] carries the finished result file; its runFailure is the engine's note when the run
     * also reported a failure.
     *
     * [Cancelled] is a run the caller's cancellation ended.
     *
     * [NoAnswer] is every case where no finished result stands, with the reason: PixInsight did not
     * start, wrote no result, or stopped before the solve finished.
     */
    sealed interface SolveOutcome {
        data class Answered(
            val result: SolveResult,
            val runFailure: String?,
        ) : SolveOutcome

        /** Ended on the caller's cancellation; no result stands. */
        data object Cancelled : SolveOutcome

        data class NoAnswer(
            val reason: String,
            /** The index path the script found, when it got that far. */
            val indexPath: String? = null,
        ) : SolveOutcome
    }

    /** One Solve's report, the fields [buildScript] writes. */
    @Serializable
    data class SolveResult(
        val version: Int = 0,
        val startedAt: String? = null,
        val finishedAt: String? = null,
        val status: String? = null,
        val error: String? = null,
        val indexPath: String? = null,
        val blind: Boolean = false,
        val distortion: Boolean = false,
        val catalog: String? = null,
        val creator: String? = null,
        val wcs: Wcs? = null,
        val console: String? = null,
    )

    /** The WCS keywords and image size as PixInsight reported them for the solved image. */
    @Serializable
    data class Wcs(
        val ctype1: String? = null,
        val ctype2: String? = null,
        val crval1: Double? = null,
        val crval2: Double? = null,
        val crpix1: Double? = null,
        val crpix2: Double? = null,
        val cd1_1: Double? = null,
        val cd1_2: Double? = null,
        val cd2_1: Double? = null,
        val cd2_2: Double? = null,
        val width: Int? = null,
        val height: Int? = null,
    )

    /**
     * Parses a result file, tolerant of a byte-order mark. Throws on garbage, which [solve]
     * folds into [SolveOutcome.NoAnswer].
     */
    fun parseResult(text: String): SolveResult = json.decodeFromString(SolveResult.serializer(), text.removePrefix("\uFEFF"))

    /** Builds the generated script and runs it under the engine's isolation and timeout. */
    fun solve(
        solverPath: Path,
        request: Request,
        workingDirectory: Path,
        engine: ProcessingEngine,
        generatedAt: String,
        version: String,
        isCancelled: () -> Boolean = { false },
        timeout: Duration = defaultTimeout,
    ): SolveOutcome {
        Files.createDirectories(workingDirectory)
        val script = workingDirectory.resolve("gallery-solve.js")
        Files.deleteIfExists(request.resultPath)
        Files.writeString(script, buildScript(request, generatedAt, version))

        val runOutcome =
            engine.runStack(
                request =
                    PixInsightRunRequest(
                        exe = solverPath,
                        script = script,
                        log = workingDirectory.resolve("gallery-solve.js.log"),
                        result = request.resultPath,
                        timeout = timeout,
                        resultIsCallerParsed = true,
                    ),
                onLine = { },
                isCancelled = isCancelled,
            )
        if (runOutcome is RunOutcome.NotStarted) {
            return SolveOutcome.NoAnswer("PixInsight did not start: ${runOutcome.reason}")
        }
        if (runOutcome is RunOutcome.Cancelled) {
            return SolveOutcome.Cancelled
        }
        val engineFailure = (runOutcome as? RunOutcome.Failed)?.reason

        val result =
            runCatching { parseResult(Files.readString(request.resultPath)) }
                .getOrNull()
        if (result == null) {
            return SolveOutcome.NoAnswer(
                reason = engineFailure ?: "PixInsight wrote no solve result",
            )
        }
        if (result.finishedAt == null) {
            // The script sets finishedAt only at its very end.
            return SolveOutcome.NoAnswer(
                reason = engineFailure ?: "PixInsight stopped before the solve finished",
                indexPath = result.indexPath?.takeIf { it.isNotBlank() },
            )
        }
        return SolveOutcome.Answered(result = result, runFailure = engineFailure)
    }

    /**
     * The exact JavaScript, deterministic for the same inputs. The script solves with
     * `LocalXPSDServer` for stars and the Gaia astrometric index only.
     */
    fun buildScript(
        request: Request,
        generatedAt: String,
        version: String,
    ): String =
        buildString {
            appendLine("#engine v8")
            appendLine(
                "// NightFront ${PixInsightScriptWriter.singleLineText(version)} - " +
                    "Sky gallery solve script generated ${PixInsightScriptWriter.singleLineText(generatedAt)}.",
            )
            appendLine("// Do not edit - NightFront regenerates this file for every Sky gallery solve.")
            appendLine("// Solves offline only: the Gaia astrometric index and the local Gaia star database.")
            appendLine("CoreApplication.ensureMinimumVersion(1, 9, 4);")
            // A readable script error on PixInsight builds older than 1.9.6.
            appendLine("#iflt __PI_BUILD__ 1707")
            appendLine("#error NightFront: solving a Sky gallery image needs PixInsight 1.9.6 or later.")
            appendLine("#endif")
            appendLine("""#define SETTINGS_MODULE "NightFrontGallerySolve"""")
            appendLine("#define USE_SOLVER_LIBRARY true")
            appendLine("Parameters.set(\"non_interactive\", true);")
            appendLine("#include ${PixInsightScriptWriter.quotedPath(request.imageSolverScript)}")
            appendLine()
            appendLine("var __resultPath = ${PixInsightScriptWriter.quotedPath(request.resultPath)};")
            appendLine("var __image = ${PixInsightScriptWriter.quotedPath(request.image)};")
            appendLine("var __ra = ${formatCoordinate(request.raDeg)};")
            appendLine("var __dec = ${formatCoordinate(request.decDeg)};")
            appendLine("var __scale = ${formatCoordinate(request.scaleArcsecPerPx)};")
            appendLine(
                "var __r = { version: 1, startedAt: new Date().toISOString(), finishedAt: null,",
            )
            appendLine("""   status: "failed", error: null, indexPath: null, blind: false,""")
            appendLine("   distortion: false, catalog: null, creator: null, wcs: null, console: null };")
            appendLine("var __capturing = false;")
            appendLine("var __catalogName = null;")
            appendLine()
            appendLine("// Printable ASCII only: PixInsight's writer keeps a character's low byte.")
            appendLine("function __ascii(s) {")
            appendLine("   if (s === null || s === undefined) return null;")
            appendLine("   var k = String(s);")
            appendLine("   var a = \"\";")
            appendLine("   for (var j = 0; j < k.length; ++j) {")
            appendLine("      var c = k.charCodeAt(j);")
            appendLine("      a += (c == 10 || (c >= 32 && c < 127)) ? k.charAt(j) : \"?\";")
            appendLine("   }")
            appendLine("   return a;")
            appendLine("}")
            appendLine()
            appendLine("function __num(x) {")
            appendLine("   return (typeof x === \"number\" && isFinite(x)) ? x : null;")
            appendLine("}")
            appendLine()
            appendLine("function __writeResult() {")
            appendLine("   var f = new File;")
            appendLine("   f.createForWriting(__resultPath);")
            appendLine("   f.outText(JSON.stringify(__r, null, 1));")
            appendLine("   f.close();")
            appendLine("}")
            appendLine()
            appendLine("// PixInsight's console around solveImage, the lines that say what happened.")
            appendLine("function __consoleBegin() {")
            appendLine("   try { console.endLog(); } catch (x) {}")
            appendLine("   try { console.beginLog(); __capturing = true; } catch (x) {}")
            appendLine("}")
            appendLine("function __consoleEnd() {")
            appendLine("   if (!__capturing) return null;")
            appendLine("   __capturing = false;")
            appendLine("   var t = \"\";")
            appendLine("   try { t = String(console.endLog().utf8ToString()); } catch (x) { return null; }")
            appendLine("   var nl = String.fromCharCode(10);")
            appendLine("   var lines = t.split(nl);")
            appendLine("   var marks = [")
            markers.forEachIndexed { i, marker ->
                append("      ").append(PixInsightScriptWriter.quotedString(marker))
                append(if (i < markers.size - 1) ",\n" else "\n")
            }
            appendLine("   ];")
            appendLine("   var kept = [];")
            appendLine("   for (var i = 0; i < lines.length; ++i) {")
            appendLine("      for (var m = 0; m < marks.length; ++m) {")
            appendLine("         if (lines[i].indexOf(marks[m]) >= 0) { kept.push(lines[i]); break; }")
            appendLine("      }")
            appendLine("   }")
            appendLine("   var k = kept.join(nl);")
            appendLine("   if (k.length > 8000) k = k.substring(k.length - 8000);")
            appendLine("   return __ascii(k);")
            appendLine("}")
            appendLine()
            appendLine("// The index and the star database PixInsight's Gaia preferences name (ImageSolver's own get-info).")
            appendLine("// Returns null when the solve may run, else the status that stops it.")
            appendLine("function __offlineCheck() {")
            appendLine("   if (typeof BlindSolverMode == \"undefined\") return \"no-blind-solver\";")
            appendLine("   if (typeof Gaia == \"undefined\") return \"no-index\";")
            appendLine("   var G = new Gaia;")
            appendLine("   G.command = \"get-info\";")
            appendLine("   G.dataRelease = Gaia.DataRelease_BestAvailable;")
            appendLine("   G.verbosity = 0;")
            appendLine("   G.executeGlobal();")
            appendLine("   var p = G.astrometricIndexFilePath;")
            appendLine("   if (p === undefined || p === null) return \"no-blind-solver\";")
            appendLine("   p = String(p).trim();")
            appendLine("   if (p.length == 0) return \"no-index\";")
            appendLine("   __r.indexPath = __ascii(p);")
            appendLine("   if (!File.exists(p)) return \"index-missing\";")
            appendLine("   if (!G.isValid) return \"no-star-database\";")
            appendLine("   switch (G.outputDataRelease) {")
            appendLine("   case Gaia.DataRelease_E3: __catalogName = \"GaiaEDR3_XPSD\"; break;")
            appendLine("   case Gaia.DataRelease_2: __catalogName = \"GaiaDR2_XPSD\"; break;")
            appendLine("   default: __catalogName = \"GaiaDR3_XPSD\"; break;")
            appendLine("   }")
            appendLine("   return null;")
            appendLine("}")
            appendLine()
            appendLine("function __solve() {")
            appendLine("   var ws = ImageWindow.open(__image);")
            appendLine("   if (!ws || ws.length == 0) {")
            appendLine("      __r.error = \"could not open the image\";")
            appendLine("      return;")
            appendLine("   }")
            appendLine("   var w = ws[0];")
            appendLine("   try {")
            appendLine("      var S = new ImageSolver;")
            appendLine("      S.useDefaultSettings = true;")
            appendLine("      S.interactive = false;") // no PixInsight dialogs
            appendLine("      S.initialize(w, false);")
            appendLine("      S.solverCfg.blindSolver = BlindSolverMode.Automatic;")
            appendLine("      S.solverCfg.catalogMode = CatalogMode.LocalXPSDServer;") // offline only: local XPSD catalog
            appendLine("      S.solverCfg.catalog = __catalogName;")
            appendLine("      var seedCoordinates = false, seedScale = false;")
            appendLine("      if (__ra !== null && __dec !== null) {") // the user's coordinates as the hint
            appendLine("         S.metadata.ra = __ra;")
            appendLine("         S.metadata.dec = __dec;")
            appendLine("         seedCoordinates = true;")
            appendLine("      }")
            appendLine("      if (__scale !== null) {") // the user's scale, in degrees per pixel
            appendLine("         S.metadata.resolution = __scale / 3600;")
            appendLine("         S.metadata.useFocal = false;")
            appendLine("         seedScale = true;")
            appendLine("      }")
            appendLine("      S.userSeed = { coordinates: seedCoordinates, scale: seedScale };")
            appendLine("      var solvedOk;")
            appendLine("      __consoleBegin();")
            appendLine("      try {")
            appendLine("         solvedOk = S.solveImage(w);")
            appendLine("      } finally {")
            appendLine("         __r.console = __consoleEnd();")
            appendLine("         try { __r.catalog = __ascii(S.catalogName); } catch (q1) {}")
            appendLine("         try { __r.blind = (S.blindSolution !== null && S.blindSolution !== undefined); } catch (q2) {}")
            appendLine("      }")
            appendLine("      if (solvedOk === false) {")
            appendLine("         __r.error = \"ImageSolver reported that it did not solve the image\";")
            appendLine("         return;")
            appendLine("      }")
            appendLine("      var M = new AstrometricMetadata;")
            appendLine("      M.ExtractMetadata(w);")
            appendLine("      if (!M.projection || !M.ref_I_G) {")
            appendLine("         __r.error = \"ImageSolver gave no astrometric solution\";")
            appendLine("         return;")
            appendLine("      }")
            appendLine("      var v = M.GetWCSvalues();")
            appendLine("      var img = w.mainView.image;")
            appendLine("      __r.wcs = { ctype1: __ascii(v.ctype1), ctype2: __ascii(v.ctype2),")
            appendLine("         crval1: __num(v.crval1), crval2: __num(v.crval2),")
            appendLine("         crpix1: __num(v.crpix1), crpix2: __num(v.crpix2),")
            appendLine("         cd1_1: __num(v.cd1_1), cd1_2: __num(v.cd1_2),")
            appendLine("         cd2_1: __num(v.cd2_1), cd2_2: __num(v.cd2_2),")
            appendLine("         width: img.width, height: img.height };")
            appendLine("      try { __r.distortion = (M.ref_I_G instanceof ReferSpline); } catch (q3) {}")
            appendLine("      var cm = \"AstrometricSolution:CreatorModule\";")
            appendLine("      if (w.mainView.hasProperty(cm)) __r.creator = __ascii(w.mainView.propertyValue(cm));")
            appendLine("      __r.status = \"solved\";")
            appendLine("   } finally {")
            appendLine("      try { w.forceClose(); } catch (q) {}")
            appendLine("   }")
            appendLine("}")
            appendLine()
            appendLine("try {")
            appendLine("   var stop = __offlineCheck();")
            appendLine("   if (stop !== null) __r.status = stop;")
            appendLine("   else {")
            appendLine("      __writeResult();")
            appendLine("      __solve();")
            appendLine("   }")
            appendLine("} catch (e) {")
            appendLine("   __r.status = \"failed\";")
            appendLine("   __r.error = __ascii(e && e.message ? e.message : e);")
            appendLine("}")
            appendLine("__r.finishedAt = new Date().toISOString();")
            appendLine("__writeResult();")
        }

    /** Whether a catalog name, trimmed, names a local XPSD star database. */
    fun isXpsdCatalog(name: String?): Boolean = name?.trim()?.endsWith("_XPSD") == true

    /** "%.9f" for finite values, the literal `null` otherwise. */
    private fun formatCoordinate(value: Double?): String = if (value != null && value.isFinite()) "%.9f".format(Locale.ROOT, value) else "null"

    private val defaultTimeout: Duration = Duration.ofMinutes(8)

    private val markers: List<String> = PlateSolveHelper.ignoreLinePrefixes + listOf("Blind astrometric solution", "solving blindly")

    private val json: Json =
        Json {
            isLenient = true
            ignoreUnknownKeys = true
        }
}
