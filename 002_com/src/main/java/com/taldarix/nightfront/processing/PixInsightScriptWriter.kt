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
        val resultFile: Path,
        val perGroupFlatIntegration: FlatIntegrationSettings,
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

    /**
     * Why PixInsight cannot build these masters, or null when it can: it refuses a FITS master as
     * the one a flat job is pre-calibrated with.
     */
    fun flatPrepassFitsRefusal(groups: List<MasterBuildJob>): String? {
        val refused = groups.mapNotNull { it.calibrateWith }
            .filter { FrameType.fromPath(it) in CalibrationTool.PIXINSIGHT.refusedMasterFormats }
            .distinct()
        if (refused.isEmpty()) return null
        return "PixInsight cannot pre-calibrate flats with the FITS master " +
            refused.joinToString(", ") { it.fileName.toString() } +
            " — build the masters with Siril, or rebuild that master as XISF first."
    }

    /** Why PixInsight cannot calibrate these jobs, or null when it can: it refuses a FITS master. */
    fun fitsMasterRefusal(jobs: List<CalibrationJob>): String? {
        val refused = jobs.flatMap { listOfNotNull(it.masterBias, it.masterDark, it.masterFlat) }
            .filter { FrameType.fromPath(it) in CalibrationTool.PIXINSIGHT.refusedMasterFormats }
            .distinct()
        if (refused.isEmpty()) return null
        return "PixInsight cannot calibrate with the FITS master " +
            refused.joinToString(", ") { it.fileName.toString() } +
            " — calibrate with Siril, or rebuild that master as XISF first."
    }

    /**
     * The head of a generated script: the engine line, who wrote it and when, and `__writeResult`,
     * which writes the frames gathered so far to [resultPath] as the result file.
     */
    private fun StringBuilder.appendPreamble(script: String, every: String, generatedAt: String, version: String, resultPath: Path) {
        append("#engine v8\n")
        append("// NightFront ").append(singleLineText(version)).append(" - ").append(script).append(" generated ")
            .append(singleLineText(generatedAt)).append(".\n")
        append("// Do not edit - NightFront regenerates this file on every ").append(every).append(".\n")
        append("CoreApplication.ensureMinimumVersion(1, 9, 4);\n\n")
        append("var __resultPath = ").append(quotedPath(resultPath)).append(";\n")
        append("var __startedAt = new Date().toISOString();\n")
        append("var __frames = [];\n\n")
        append("function __writeResult(finishedAt) {\n")
        append("   var f = new File;\n")
        append("   f.createForWriting(__resultPath);\n")
        append("   f.outText(JSON.stringify({ version: 1, startedAt: __startedAt, finishedAt: finishedAt, frames: __frames }, null, 2));\n")
        append("   f.close();\n")
        append("}\n\n")
    }

    /**
     * The one script that builds every master of [run]: flats are calibrated against their bias or
     * dark-flat master first, then each job's subs are integrated and saved with its keywords. The
     * result file lists one entry per master, written after each job.
     */
    fun buildMasterScript(run: MastersRun, generatedAt: String, version: String): String = buildString {
        appendPreamble("master build script", "master build", generatedAt, version, run.resultFile)
        append(MASTER_BUILD_FUNCTION)
        append("__writeResult(null);\n")
        for ((index, job) in run.groups.withIndex()) {
            val flat = job.kind == FrameKind.FLAT
            val method = if (flat) run.perGroupFlatIntegration.resolveMethod(job.frames.size)
            else FlatIntegrationSettings.selectMethod(job.frames.size, forceSigma = false)
            val settings = run.perGroupFlatIntegration
            append("__build({ subs: [")
            job.frames.joinTo(this, ", ") { quotedPath(it) }
            append("], out: ").append(quotedPath(job.outputPath))
            append(", tmp: ").append(quotedPath(run.tempDir.resolve(String.format("job%02d", index))))
            append(", precal: ").append(job.calibrateWith?.takeIf { flat }?.let { quotedPath(it) } ?: "null")
            append(", precalIsDark: ").append(job.flatDarkKind == FrameKind.DARKFLAT || job.flatDarkKind == FrameKind.DARK)
            append(", flat: ").append(flat)
            append(", rejection: ").append(jsStringLiteral(method.pjsrName ?: "NoRejection"))
            append(", pc: [").append(settings.percentileLow).append(", ").append(settings.percentileHigh).append("]")
            append(", sigma: [").append(settings.sigmaLow).append(", ").append(settings.sigmaHigh).append("]")
            append(", lf: [").append(settings.linearFitLow).append(", ").append(settings.linearFitHigh).append("]")
            append(", keywords: [")
            job.keywords.joinTo(this, ", ") {
                "[" + quotedAsciiText(it.name) + ", " + quotedAsciiText(it.value) + ", " + quotedAsciiText(it.comment) + "]"
            }
            append("] });\n")
        }
        append("__writeResult(new Date().toISOString());\n")
    }

    /**
     * The script that calibrates every job of [run]: each job's lights are calibrated with its
     * masters into its folder under the staging directory (`<name>_c.xisf`, see [xisfOutputPath]),
     * then cosmetically corrected in place (not for photometry), debayered and resampled as the job
     * asks. The result file lists one entry per light, written after each job.
     */
    fun buildCalibrationScript(run: CalibrationRun, generatedAt: String, version: String): String = buildString {
        appendPreamble("calibration script", "calibration run", generatedAt, version, run.resultPath)
        append(CALIBRATION_FUNCTION)
        val cosmetic = run.cosmetic.settings.takeUnless { run.photometry }
        append("__writeResult(null);\n")
        for (job in run.jobs) {
            val dir = resolveJobDirectory(run.stagingDirectory, job.filter, job.panel)
            append("__calibrate({ lights: [")
            job.lights.joinTo(this, ", ") { quotedPath(it) }
            append("], outs: [")
            job.lights.joinTo(this, ", ") { quotedPath(xisfOutputPath(dir, it)) }
            append("], dir: ").append(quotedPath(dir))
            append(", bias: ").append(job.masterBias?.let { quotedPath(it) } ?: "null")
            append(", dark: ").append(job.masterDark?.let { quotedPath(it) } ?: "null")
            append(", flat: ").append(job.masterFlat?.let { quotedPath(it) } ?: "null")
            append(", cc: ").append(if (cosmetic == null) "null" else buildString {
                append("{ hot: ").append(cosmetic.ccHotAutoEnabled || cosmetic.builtInHotEnabled)
                append(", hotSigma: ").append(if (cosmetic.ccHotAutoEnabled) cosmetic.ccHotAutoSigma else cosmetic.builtInHotSigma)
                append(", cold: ").append(cosmetic.ccColdAutoEnabled || cosmetic.builtInColdEnabled)
                append(", coldSigma: ").append(if (cosmetic.ccColdAutoEnabled) cosmetic.ccColdAutoSigma else cosmetic.builtInColdSigma)
                append(", amount: ").append(cosmetic.amount)
                append(", defects: [")
                run.cosmetic.defects.joinTo(this, ", ") { "[${!it.isRow}, ${it.address}, ${it.begin}, ${it.end}]" }
                append("] }")
            })
            append(", debayer: ").append(if (job.debayer) bayerPatternConstant(job.bayerPattern) ?: "null" else "null")
            append(", resample: ").append(run.integerResample)
            append(" });\n")
        }
        append("__writeResult(new Date().toISOString());\n")
    }

    /** The script function that calibrates one job's lights and post-processes each calibrated frame in place. */
    private val CALIBRATION_FUNCTION = """
        function __replace(from, to) {
           if (File.exists(to)) File.remove(to);
           File.move(from, to);
        }
        function __calibrate(J) {
           try {
              File.createDirectory(J.dir, true);
              var IC = new ImageCalibration;
              var T = [];
              for (var i = 0; i < J.lights.length; ++i) T.push([ true, J.lights[i] ]);
              IC.targetFrames = T;
              IC.masterBiasEnabled = J.bias != null; IC.masterBiasPath = J.bias ? J.bias : "";
              IC.masterDarkEnabled = J.dark != null; IC.masterDarkPath = J.dark ? J.dark : "";
              IC.masterFlatEnabled = J.flat != null; IC.masterFlatPath = J.flat ? J.flat : "";
              IC.calibrateBias = false; IC.calibrateDark = false; IC.calibrateFlat = false;
              IC.outputDirectory = J.dir;
              IC.outputExtension = ".xisf";
              IC.outputPostfix = "_c";
              IC.overwriteExistingFiles = true;
              IC.onError = ImageCalibration.OnError_Continue;
              IC.noGUIMessages = true;
              IC.executeGlobal();
           } catch (e) {
              for (var a = 0; a < J.lights.length; ++a)
                 __frames.push({ input: J.lights[a], output: J.outs[a], ok: false, error: "" + e });
              __writeResult(null);
              return;
           }
           for (var k = 0; k < J.lights.length; ++k) {
              var out = J.outs[k];
              try {
                 if (!File.exists(out)) throw "ImageCalibration wrote no calibrated frame";
                 if (J.cc) {
                    var CC = new CosmeticCorrection;
                    CC.targetFrames = [[ true, out ]];
                    CC.outputDir = J.dir; CC.outputExtension = ".xisf"; CC.postfix = "_cc";
                    CC.overwrite = true; CC.amount = J.cc.amount;
                    CC.useAutoDetect = J.cc.hot || J.cc.cold;
                    CC.hotAutoCheck = J.cc.hot; CC.hotAutoValue = J.cc.hotSigma;
                    CC.coldAutoCheck = J.cc.cold; CC.coldAutoValue = J.cc.coldSigma;
                    CC.useDefectList = J.cc.defects.length > 0;
                    var D = [];
                    for (var d = 0; d < J.cc.defects.length; ++d) {
                       var r = J.cc.defects[d];
                       D.push([ true, r[0] ? CosmeticCorrection.Col : CosmeticCorrection.Row, r[1], true, r[2], r[3] ]);
                    }
                    CC.defects = D;
                    CC.executeGlobal();
                    var cc = out.substring(0, out.lastIndexOf(".")) + "_cc.xisf";
                    if (!File.exists(cc)) throw "CosmeticCorrection wrote no corrected frame";
                    __replace(cc, out);
                 }
                 if (J.debayer || J.resample > 1) {
                    var W = ImageWindow.open(out)[0];
                    if (J.debayer) {
                       var DB = new Debayer;
                       DB.cfaPattern = eval(J.debayer);
                       DB.executeOn(W.mainView);
                       var C = ImageWindow.windowById(DB.outputImage);
                       W.forceClose();
                       W = C;
                    }
                    if (J.resample > 1) {
                       var IR = new IntegerResample;
                       IR.zoomFactor = -J.resample;
                       IR.downsamplingMode = IntegerResample.Average;
                       IR.executeOn(W.mainView);
                    }
                    W.saveAs(out, false, false, false, false);
                    W.forceClose();
                 }
                 __frames.push({ input: J.lights[k], output: out, ok: true, error: null });
              } catch (e) {
                 __frames.push({ input: J.lights[k], output: out, ok: false, error: "" + e });
              }
           }
           __writeResult(null);
        }
        """.trimIndent() + "\n\n"

    /** The script function that calibrates (flats only) and integrates one master job. */
    private val MASTER_BUILD_FUNCTION = """
        function __build(J) {
           try {
              var subs = J.subs;
              if (J.precal) {
                 var IC = new ImageCalibration;
                 var T = [];
                 for (var i = 0; i < subs.length; ++i) T.push([ true, subs[i] ]);
                 IC.targetFrames = T;
                 IC.masterBiasEnabled = !J.precalIsDark;
                 IC.masterBiasPath = J.precalIsDark ? "" : J.precal;
                 IC.masterDarkEnabled = J.precalIsDark;
                 IC.masterDarkPath = J.precalIsDark ? J.precal : "";
                 IC.calibrateDark = false;
                 IC.masterFlatEnabled = false;
                 IC.outputDirectory = J.tmp;
                 IC.outputExtension = ".xisf";
                 IC.outputPostfix = "_c";
                 IC.overwriteExistingFiles = true;
                 IC.onError = ImageCalibration.OnError_Continue;
                 IC.noGUIMessages = true;
                 File.createDirectory(J.tmp, true);
                 IC.executeGlobal();
                 subs = [];
                 for (var k = 0; k < IC.outputData.length; ++k)
                    if (IC.outputData[k][0]) subs.push(String(IC.outputData[k][0]));
              }
              var II = new ImageIntegration;
              var R = [];
              for (var j = 0; j < subs.length; ++j) R.push([ true, subs[j], "", "" ]);
              II.images = R;
              II.combination = ImageIntegration.Average;
              II.weightMode = ImageIntegration.DontCare;
              II.normalization = J.flat ? ImageIntegration.Multiplicative : ImageIntegration.NoNormalization;
              II.rejectionNormalization = J.flat ? ImageIntegration.EqualizeFluxes : ImageIntegration.NoRejectionNormalization;
              II.rejection = ImageIntegration[J.rejection];
              II.pcClipLow = J.pc[0]; II.pcClipHigh = J.pc[1];
              II.sigmaLow = J.sigma[0]; II.sigmaHigh = J.sigma[1];
              II.linearFitLow = J.lf[0]; II.linearFitHigh = J.lf[1];
              II.generateRejectionMaps = false;
              II.evaluateSNR = false;
              II.showImages = false;
              II.noGUIMessages = true;
              II.executeGlobal();
              if (!II.integrationImageId) throw "ImageIntegration produced no integrated image";
              var W = ImageWindow.windowById(II.integrationImageId);
              var K = W.keywords;
              for (var n = 0; n < J.keywords.length; ++n)
                 K.push(new FITSKeyword(J.keywords[n][0], J.keywords[n][1], J.keywords[n][2]));
              W.keywords = K;
              W.saveAs(J.out, false, false, false, false);
              W.forceClose();
              var ok = File.exists(J.out);
              __frames.push({ input: J.out, output: J.out, ok: ok, error: ok ? null : "saving the master left no file" });
           } catch (e) {
              __frames.push({ input: J.out, output: J.out, ok: false, error: "" + e });
           }
           __writeResult(null);
        }
        """.trimIndent() + "\n\n"

    /** Jobs that differ only in their lights become one job, in the order they first appear. */
    fun mergeJobs(jobs: List<CalibrationJob>): List<CalibrationJob> =
        jobs.groupBy { it.copy(lights = emptyList()) }
            .map { (key, group) -> key.copy(lights = group.flatMap { it.lights }.distinct()) }
}
