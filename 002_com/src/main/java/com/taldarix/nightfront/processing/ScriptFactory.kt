package com.taldarix.nightfront.processing

import java.math.BigDecimal

/**
 * Builds the PJSR scripts NightFront runs in PixInsight: demosaic,
 * registration, local normalization, integration, drizzle integration,
 * plate solving and autocrop.
 *
 * Every script writes a JSON result file: once before the work starts and
 * again when it finishes, so a run that dies still leaves a readable file.
 */
object ScriptFactory {

    /**
     * Builds the .js text. [version] is NightFront's version name, written into
     * every script header so a shared script names the version that wrote it.
     */
    fun debayerScript(request: DebayerRun, generatedAt: String, version: String): String =
        buildString {
            val cfa = PixInsightScriptWriter.bayerPatternConstant(request.cfaPattern)
                ?: error(
                    "NightFront cannot demosaic the Bayer pattern \"${request.cfaPattern}\" with " +
                        "PixInsight: its Debayer process only offers RGGB, BGGR, GBRG, GRBG, GRGB, " +
                        "GBGR, RGBG, BGRG.",
                )
            append("#engine v8\n")
            append("// NightFront ")
            append(PixInsightScriptWriter.singleLineText(version))
            append(" - demosaic script (CFA drizzle) generated ")
            append(PixInsightScriptWriter.singleLineText(generatedAt))
            append(".\n")
            append("// Do not edit - NightFront regenerates this file on every stacking run.\n")
            append("CoreApplication.ensureMinimumVersion(1, 9, 4);\n")
            append("\n")
            append("var __resultPath = ").append(PixInsightScriptWriter.quotedPath(request.resultPath)).append(";\n")
            append("var __startedAt = new Date().toISOString();\n")
            append("var __frames = [];\n")
            append("var __error = null;\n")
            append("var __executed = null;\n")
            append("var __console = null;\n")
            append("var __capturing = false;\n")
            append("\n")
            append(stemFunction)
            append("\n")
            append("function __writeResult(finishedAt) {\n")
            append("   var f = new File;\n")
            append("   f.createForWriting(__resultPath);\n")
            append(
                "   f.outText(JSON.stringify({ version: 1, startedAt: __startedAt, " +
                    "finishedAt: finishedAt, frames: __frames, error: __error, " +
                    "executed: __executed, console: __console }, null, 2));\n",
            )
            append("   f.close();\n")
            append("}\n")
            append(consoleCaptureScript("Debayer"))
            append("\n")
            // A result file exists before any work starts.
            append("__writeResult(null);\n")
            append("\n")
            append("try {\n")
            append("   var F = [];\n")
            for (frame in request.frames) {
                append("   F.push(").append(PixInsightScriptWriter.quotedPath(frame)).append(");\n")
            }
            append("   var T = [];\n")
            append("   for (var i = 0; i < F.length; ++i) T.push([ true, F[i] ]);\n")
            append("   var DB = new Debayer;\n")
            append("   DB.cfaPattern = ").append(cfa).append(";\n")
            append("   DB.debayerMethod = Debayer.VNG;\n")
            append("   DB.targetItems = T;\n")
            append("   DB.showImages = false;\n")
            append("   DB.outputDirectory = ").append(PixInsightScriptWriter.quotedPath(request.outputDirectory))
                .append(";\n")
            append("   DB.outputExtension = \".xisf\";\n")
            append("   DB.outputHints = \"").append("no-compress-data").append("\";\n")
            append("   DB.outputPrefix = \"\";\n")
            append("   DB.outputPostfix = \"_d\";\n")
            append("   DB.overwriteExistingFiles = true;\n")
            append("   DB.outputRGBImages = true;\n")
            append("   DB.outputSeparateChannels = false;\n")
            append("   DB.evaluateNoise = true;\n")
            append("   DB.evaluateSignal = true;\n")
            append("   DB.onError = Debayer.OnError_Continue;\n")
            append("   DB.noGUIMessages = true;\n")
            append("   DB.generateFITSKeywords = true;\n")
            append("   __consoleBegin();\n")
            append("   var __ran = DB.executeGlobal();\n")
            append("   __executed = (__ran === true);\n")
            append("   __consoleEnd();\n")
            // Outputs are matched back to their inputs by file stem.
            append("\n")
            append("   var byStem = {};\n")
            append("   if (DB.outputFileData) {\n")
            append("      for (var k = 0; k < DB.outputFileData.length; ++k) {\n")
            append("         var op = DB.outputFileData[k][0];\n")
            append("         if (!op) continue;\n")
            append("         byStem[__stem(String(op))] = String(op);\n")
            append("      }\n")
            append("   }\n")
            append("   for (var j = 0; j < F.length; ++j) {\n")
            append("      var hit = byStem[__stem(F[j]) + \"_d\"];\n")
            append("      if (hit) __frames.push({ input: F[j], output: hit, ok: true, error: null });\n")
            append(
                "      else __frames.push({ input: F[j], output: null, ok: false, " +
                    "error: \"Debayer produced no demosaiced copy of this frame\" });\n",
            )
            append("   }\n")
            append("} catch (e) {\n")
            append("   __error = \"\" + e;\n")
            append("} finally {\n")
            // Collects the filtered console of the Debayer run (see
            // PixInsightConsoleDiagnosis).
            append("   __consoleEnd();\n")
            append("   __writeResult(new Date().toISOString());\n")
            append("}\n")
        }

    private val stemFunction = buildString {
        append("function __stem(p) {\n")
        // Result paths arrive in whatever separators the platform used.
        append("   var s = String(p).split(\"\\\\\").join(\"/\");\n")
        append("   var slash = s.lastIndexOf(\"/\");\n")
        append("   if (slash >= 0) s = s.substring(slash + 1);\n")
        append("   var dot = s.lastIndexOf(\".\");\n")
        append("   if (dot > 0) s = s.substring(0, dot);\n")
        append("   return s.toLowerCase();\n")
        append("}\n")
    }

    // Console lines kept by the capture script besides "*** " and
    // "console capture failed"; each is matched anywhere in a line.
    private val problemPrefixes = listOf(
        "Missing ",
        "Reference dimensions",
        "Invalid ",
        "Unable ",
    )

    private val consoleFunctions = buildString {
        append("// PixInsight's console, captured around StarAlignment - see PixInsightConsoleDiagnosis.\n")
        append("function __consoleBegin() {\n")
        append("   try { console.endLog(); } catch (x) {}\n")
        append("   try { console.beginLog(); __capturing = true; } catch (x) {}\n")
        append("}\n")
        append("function __consoleEnd() {\n")
        append("   if (!__capturing) return;\n")
        append("   __capturing = false;\n")
        append("   var t = \"\";\n")
        append("   try { t = String(console.endLog().utf8ToString()); } catch (x) { t = \"(console capture failed: \" + x + \")\"; }\n")
        append("   var nl = String.fromCharCode(10);\n")
        append("   var lines = t.split(nl);\n")
        append("   var kept = [];\n")
        // A failure line is preceded by the target file StarAlignment was
        // loading, so the failure names its file.
        append("   var target = null;\n")
        append("   for (var i = 0; i < lines.length; ++i) {\n")
        append("      var s = lines[i];\n")
        append("      if (s.indexOf(\"* Loading target file:\") >= 0) { target = s; continue; }\n")
        append("      if (s.indexOf(\"* Loading reference image:\") >= 0) { target = null; kept.push(s); continue; }\n")
        append("      if (s.indexOf(\"*** \") >= 0 || s.indexOf(\"console capture failed\") >= 0) {\n")
        append("         if (target !== null) { kept.push(target); target = null; }\n")
        append("         kept.push(s);\n")
        append("      }\n")
        append("   }\n")
        append("   var k = kept.join(nl);\n")
        append("   if (k.length > 80000) k = k.substring(0, 60000) + nl + \"[... console cut ...]\" + nl + k.substring(k.length - 20000);\n")
        append("   var a = \"\";\n")
        append("   for (var j = 0; j < k.length; ++j) {\n")
        append("      var c = k.charCodeAt(j);\n")
        append("      a += (c == 9 || c == 10 || c == 13 || (c >= 32 && c < 127)) ? k.charAt(j) : \"?\";\n")
        append("   }\n")
        append("   __console = a;\n")
        append("}\n")
    }

    /**
     * The console capture functions for a script running [processName]: only
     * the lines carrying a marker are kept, cut to a bounded length and
     * reduced to printable ASCII.
     */
    private fun consoleCaptureScript(processName: String): String = buildString {
        append("// PixInsight's console, captured around ").append(processName)
            .append(" - see PixInsightConsoleDiagnosis.\n")
        append("function __consoleBegin() {\n")
        append("   try { console.endLog(); } catch (x) {}\n")
        append("   try { console.beginLog(); __capturing = true; } catch (x) {}\n")
        append("}\n")
        append("function __consoleEnd() {\n")
        append("   if (!__capturing) return;\n")
        append("   __capturing = false;\n")
        append("   var t = \"\";\n")
        append("   try { t = String(console.endLog().utf8ToString()); } catch (x) { t = \"(console capture failed: \" + x + \")\"; }\n")
        append("   var nl = String.fromCharCode(10);\n")
        append("   var lines = t.split(nl);\n")
        append("   var marks = [\"*** \", \"console capture failed\"")
        for (prefix in problemPrefixes) {
            append(", ").append(PixInsightScriptWriter.jsStringLiteral(prefix))
        }
        append("];\n")
        append("   var kept = [];\n")
        append("   for (var i = 0; i < lines.length; ++i) {\n")
        append("      for (var m = 0; m < marks.length; ++m) {\n")
        append("         if (lines[i].indexOf(marks[m]) >= 0) { kept.push(lines[i]); break; }\n")
        append("      }\n")
        append("   }\n")
        append("   var k = kept.join(nl);\n")
        append("   if (k.length > 80000) k = k.substring(0, 60000) + nl + \"[... console cut ...]\" + nl + k.substring(k.length - 20000);\n")
        append("   var a = \"\";\n")
        append("   for (var j = 0; j < k.length; ++j) {\n")
        append("      var c = k.charCodeAt(j);\n")
        append("      a += (c == 9 || c == 10 || c == 13 || (c >= 32 && c < 127)) ? k.charAt(j) : \"?\";\n")
        append("   }\n")
        append("   __console = a;\n")
        append("}\n")
    }

    /**
     * The StarAlignment script: registers every frame onto the reference frame
     * and reports, per frame, its registered output and match statistics.
     */
    fun registrationScript(request: RegistrationRun, generatedAt: String, version: String): String =
        buildString {
            val framing = request.settings.framingMode
            append("#engine v8\n")
            append("// NightFront ").append(PixInsightScriptWriter.singleLineText(version))
                .append(" - registration script generated ").append(PixInsightScriptWriter.singleLineText(generatedAt)).append(".\n")
            append("// Do not edit - NightFront regenerates this file on every stacking run.\n")
            append("CoreApplication.ensureMinimumVersion(1, 9, 4);\n")
            append("\n")
            append("var __resultPath = ").append(PixInsightScriptWriter.quotedPath(request.resultPath)).append(";\n")
            append("var __reference = ").append(PixInsightScriptWriter.quotedPath(request.referenceFrame)).append(";\n")
            append("var __startedAt = new Date().toISOString();\n")
            append("var __frames = [];\n")
            append("var __error = null;\n")
            append("var __notes = [];\n")
            append("var __executed = null;\n")
            append("var __console = null;\n")
            append("var __capturing = false;\n")
            if (framing.pjsrName == null) {
                append("__notes.push(")
                    .append(
                        PixInsightScriptWriter.quotedAsciiText(
                            "PixInsight has no \"${framing.label}\" registration framing; " +
                                "the reference frame's own field was used instead.",
                        ),
                    )
                    .append(");\n")
            }
            append("\n")
            append(resultWriterFunction("frames", "notes: __notes, executed: __executed, console: __console"))
            append(consoleFunctions)
            append("\n")
            append("__writeResult(null);\n")
            append("\n")
            append("try {\n")
            append("   var F = [];\n")
            for (frame in request.frames) {
                append("   F.push(").append(PixInsightScriptWriter.quotedPath(frame)).append(");\n")
            }
            append("   var P = new StarAlignment;\n")
            append("   P.referenceImage = __reference;\n")
            append("   P.referenceIsFile = true;\n")
            append("   P.mode = StarAlignment.").append(framing.pjsrName ?: "RegisterMatch").append(";\n")
            append("   var T = [];\n")
            append("   for (var i = 0; i < F.length; ++i) T.push([ true, true, F[i] ]);\n")
            append("   P.targets = T;\n")
            append("   P.generateDrizzleData = ").append(request.generateDrizzleData).append(";\n")
            append("   P.generateMasks = false;\n")
            append("   P.generateDistortionMaps = false;\n")
            append("   P.rbfType = StarAlignment.").append(request.settings.distortionModelType.pjsrName).append(";\n")
            append("   P.useTriangles = ").append(request.settings.starMatchingMode.useTriangles).append(";\n")
            if (!request.settings.starMatchingMode.useTriangles) {
                append("   P.polygonSides = ").append(request.settings.polygonSides).append(";\n")
            }
            if (request.settings.interpolationMode == InterpolationMethod.CARDINAL_QUINTIC_B_SPLINE) {
                appendCardinalQuinticInterpolation(this, request.capabilities)
            } else {
                append("   P.pixelInterpolation = StarAlignment.")
                    .append(request.settings.interpolationMode.pjsrName ?: "Auto").append(";\n")
            }
            append("   P.rigidTransformations = ").append(request.settings.rigidTransformations).append(";\n")
            append("   P.distortionCorrection = ").append(request.settings.correctDistortion).append(";\n")
            if (request.settings.correctDistortion) {
                append("   P.psfTolerance = ").append(request.settings.effectivePsfTolerance).append(";\n")
            }
            append("   P.outputDirectory = ").append(PixInsightScriptWriter.quotedPath(request.outputDirectory)).append(";\n")
            append("   P.outputExtension = \".xisf\";\n")
            append("   P.outputHints = \"").append("no-compress-data").append("\";\n")
            append("   P.outputPostfix = \"_r\";\n")
            append("   P.overwriteExistingFiles = true;\n")
            append("   P.onError = StarAlignment.Continue;\n")
            append("   P.noGUIMessages = true;\n")
            append("   __consoleBegin();\n")
            append("   var __ran = P.executeGlobal();\n")
            append("   __executed = (__ran === true);\n")
            append("   __consoleEnd();\n")
            append("\n")
            append("   var byStem = {};\n")
            append("   if (P.outputData) {\n")
            append("      for (var k = 0; k < P.outputData.length; ++k) {\n")
            append("         var row = P.outputData[k];\n")
            append("         var op = row[0];\n")
            append("         if (!op) continue;\n")
            append("         byStem[__stem(String(op))] = {\n")
            append("            output: String(op),\n")
            append("            totalPairMatches: row[2],\n")
            append("            quality: row[6],\n")
            append("            rmsError: row[7]\n")
            append("         };\n")
            append("      }\n")
            append("   }\n")
            append("   for (var j = 0; j < F.length; ++j) {\n")
            append("      var hit = byStem[__stem(F[j]) + \"_r\"];\n")
            append("      if (hit) {\n")
            append("         __frames.push({ input: F[j], output: hit.output, ok: true,\n")
            append("            totalPairMatches: Math.round(hit.totalPairMatches),\n")
            append("            rmsError: hit.rmsError, quality: hit.quality, error: null });\n")
            append("      } else {\n")
            append("         __frames.push({ input: F[j], output: null, ok: false,\n")
            append("            totalPairMatches: null, rmsError: null, quality: null,\n")
            append("            error: \"").append("StarAlignment produced no registered output for this frame")
                .append("\" });\n")
            append("      }\n")
            append("   }\n")
            append("} catch (e) {\n")
            append("   __error = \"\" + e;\n")
            append("} finally {\n")
            append("   __consoleEnd();\n")
            append("   __writeResult(new Date().toISOString());\n")
            append("}\n")
        }

    /**
     * Sets cardinal quintic B-spline interpolation where the running
     * PixInsight build supports it, and Auto interpolation with a note where
     * it does not.
     */
    private fun appendCardinalQuinticInterpolation(builder: StringBuilder, capabilities: PixInsightCapabilities) {
        val fallbackNote = "Cardinal quintic B-spline interpolation needs PixInsight 1.9.6 build 1718 or later; " +
            "registered with Auto interpolation instead."
        val usedNote = "Cardinal quintic B-spline interpolation (PixInsight 1.9.6 build 1718+)."
        if (!capabilities.isBuildAtLeastRequired) {
            builder.append("   P.pixelInterpolation = StarAlignment.Auto;\n")
            builder.append("   __notes.push(").append(PixInsightScriptWriter.quotedAsciiText(fallbackNote)).append(");\n")
            return
        }
        // The build is decided by PixInsight's preprocessor when the script runs.
        builder.append("#iflt __PI_BUILD__ ").append(1718).append("\n")
        builder.append("   P.pixelInterpolation = StarAlignment.Auto;\n")
        builder.append("   __notes.push(").append(PixInsightScriptWriter.quotedAsciiText(fallbackNote)).append(");\n")
        builder.append("#else\n")
        builder.append("   P.pixelInterpolation = StarAlignment.")
            .append(InterpolationMethod.CARDINAL_QUINTIC_B_SPLINE.pjsrName).append(";\n")
        builder.append("   __notes.push(").append(PixInsightScriptWriter.quotedAsciiText(usedNote)).append(");\n")
        builder.append("#endif\n")
    }

    /**
     * The LocalNormalization script: writes normalization data for every frame
     * against the reference frame. The scale is capped at half the smaller
     * side of the reference image.
     */
    fun localNormalizationScript(request: NormalizationRun, generatedAt: String, version: String): String =
        buildString {
            append("#engine v8\n")
            append("// NightFront ").append(PixInsightScriptWriter.singleLineText(version))
                .append(" - local normalization script generated ").append(PixInsightScriptWriter.singleLineText(generatedAt)).append(".\n")
            append("// Do not edit - NightFront regenerates this file on every stacking run.\n")
            append("CoreApplication.ensureMinimumVersion(1, 9, 4);\n")
            append("\n")
            append("var __resultPath = ").append(PixInsightScriptWriter.quotedPath(request.resultPath)).append(";\n")
            append("var __reference = ").append(PixInsightScriptWriter.quotedPath(request.referenceFrame)).append(";\n")
            append("var __startedAt = new Date().toISOString();\n")
            append("var __frames = [];\n")
            append("var __error = null;\n")
            append("var __scaleUsed = null;\n")
            append("\n")
            append(resultWriterFunction("frames", "scaleUsed: __scaleUsed"))
            append("\n")
            append("__writeResult(null);\n")
            append("\n")
            append("try {\n")
            append("   var F = [];\n")
            for (frame in request.frames) {
                append("   F.push(").append(PixInsightScriptWriter.quotedPath(frame)).append(");\n")
            }
            append("\n")
            append("   var __w = 0, __h = 0;\n")
            append("   var __rw = ImageWindow.open(__reference);\n")
            append("   if (__rw && __rw.length > 0) {\n")
            append("      __w = __rw[0].mainView.image.width;\n")
            append("      __h = __rw[0].mainView.image.height;\n")
            append("      __rw[0].forceClose();\n")
            append("   }\n")
            append("   var __limit = Math.floor(Math.min(__w, __h) / 2);\n")
            val scale = request.settings.localNormalizationScale ?: 1024
            append("   __scaleUsed = (__limit > 0 && __limit < ").append(scale)
            append(") ? __limit : ").append(scale).append(";\n")
            append("\n")
            append("   var P = new LocalNormalization;\n")
            append("   P.referencePathOrViewId = __reference;\n")
            append("   P.referenceIsView = false;\n")
            append("   P.scale = __scaleUsed;\n")
            append("   var T = [];\n")
            append("   for (var i = 0; i < F.length; ++i) T.push([ true, F[i] ]);\n")
            append("   P.targetItems = T;\n")
            append("   P.scaleEvaluationMethod = LocalNormalization.ScaleEvaluationMethod_PSFSignal;\n")
            append("   P.psfType = LocalNormalization.PSFType_Auto;\n")
            append("   P.psfMaxStars = ").append(24576).append(";\n")
            append("   P.generateNormalizationData = true;\n")
            append("   P.generateNormalizedImages = ")
            append("LocalNormalization.GenerateNormalizedImages_ViewExecutionOnly;\n")
            append("   P.generateInvalidData = false;\n")
            append("   P.outputDirectory = ").append(PixInsightScriptWriter.quotedPath(request.outputDirectory)).append(";\n")
            append("   P.overwriteExistingFiles = true;\n")
            append("   P.onError = LocalNormalization.OnError_Continue;\n")
            append("   P.noGUIMessages = true;\n")
            append("   var __ok = P.executeGlobal();\n")
            append("   if (!__ok) __error = \"LocalNormalization.executeGlobal() reported failure\";\n")
            append("\n")
            append("   var byStem = {};\n")
            append("   if (P.outputData) {\n")
            append("      for (var k = 0; k < P.outputData.length; ++k) {\n")
            append("         var row = P.outputData[k];\n")
            append("         var xnml = row[0];\n")
            append("         if (!xnml) continue;\n")
            append("         byStem[__stem(String(xnml))] = { xnml: String(xnml), valid: row[5] };\n")
            append("      }\n")
            append("   }\n")
            append("   for (var j = 0; j < F.length; ++j) {\n")
            append("      var hit = byStem[__stem(F[j])];\n")
            append("      if (hit && hit.valid) {\n")
            append("         __frames.push({ input: F[j], normalizationData: hit.xnml, ok: true, error: null });\n")
            append("      } else if (hit) {\n")
            append("         __frames.push({ input: F[j], normalizationData: hit.xnml, ok: false,\n")
            append("            error: \"LocalNormalization reported this frame invalid\" });\n")
            append("      } else {\n")
            append("         __frames.push({ input: F[j], normalizationData: null, ok: false,\n")
            append("            error: \"LocalNormalization produced no normalization data for this frame\" });\n")
            append("      }\n")
            append("   }\n")
            append("} catch (e) {\n")
            append("   __error = \"\" + e;\n")
            append("} finally {\n")
            append("   __writeResult(new Date().toISOString());\n")
            append("}\n")
        }

    /**
     * The ImageIntegration script: integrates one filter's registered frames,
     * saves the master and, when a path for it is given, the low rejection map.
     *
     * A weighting that needs local normalization data for every frame falls
     * back to PSF signal weighting when any frame lacks it, with a note.
     */
    fun integrationScript(request: IntegrationRun, generatedAt: String, version: String): String =
        buildString {
            val frameCount = request.frames.size
            val anyNormalization = request.frames.any { it.normalizationData != null }
            val anyDrizzle = request.frames.any { it.drizzleData != null }
            val allNormalized = request.frames.isNotEmpty() &&
                request.frames.all { it.normalizationData != null }
            val rejection = request.settings.resolveRejection(frameCount)
            val weighting = request.settings.weightingMode.effectiveFor(false)
            val effectiveWeighting = if (weighting.needsLocalNormalizationData && !allNormalized) {
                WeightingMethod.PSF_SIGNAL
            } else {
                weighting
            }
            append("#engine v8\n")
            append("// NightFront ").append(PixInsightScriptWriter.singleLineText(version))
                .append(" - integration script generated ").append(PixInsightScriptWriter.singleLineText(generatedAt)).append(".\n")
            append("// Do not edit - NightFront regenerates this file on every stacking run.\n")
            append("CoreApplication.ensureMinimumVersion(1, 9, 4);\n")
            append("\n")
            append("var __resultPath = ").append(PixInsightScriptWriter.quotedPath(request.resultPath)).append(";\n")
            append("var __filter = ").append(PixInsightScriptWriter.jsStringLiteral(request.filter)).append(";\n")
            append("var __output = ").append(PixInsightScriptWriter.quotedPath(request.outputPath)).append(";\n")
            append("var __startedAt = new Date().toISOString();\n")
            append("var __ok = false;\n")
            append("var __frameCount = null;\n")
            append("var __rejectionMap = null;\n")
            append("var __error = null;\n")
            append("var __notes = [];\n")
            if (request.settings.rejectionMethodType == RejectionAlgorithm.AUTO) {
                append("__notes.push(")
                    .append(PixInsightScriptWriter.quotedAsciiText("Rejection resolved automatically to ${rejection.label} for $frameCount frames."))
                    .append(");\n")
            }
            if (effectiveWeighting != weighting) {
                val withData = request.frames.count { it.normalizationData != null }
                val dataPhrase = if (withData == 0) {
                    "no frame here carries any"
                } else {
                    "only $withData of ${request.frames.size} frames carry it"
                }
                append("__notes.push(")
                    .append(
                        PixInsightScriptWriter.quotedAsciiText(
                            "${weighting.label} needs local normalization data for every frame and " +
                                "$dataPhrase - weighted by ${effectiveWeighting.label} instead.",
                        ),
                    )
                    .append(");\n")
            }
            append("\n")
            append("function __writeResult(finishedAt) {\n")
            append("   var f = new File;\n")
            append("   f.createForWriting(__resultPath);\n")
            append(
                "   f.outText(JSON.stringify({ version: 1, startedAt: __startedAt, " +
                    "finishedAt: finishedAt, filter: __filter, " +
                    "output: __ok ? __output : null, ok: __ok, " +
                    "frameCount: __frameCount, rejectionMap: __rejectionMap, " +
                    "error: __error, notes: __notes }, null, 2));\n",
            )
            append("   f.close();\n")
            append("}\n")
            append("\n")
            append("__writeResult(null);\n")
            append("\n")
            append("try {\n")
            append("   var II = new ImageIntegration;\n")
            append("   var R = [];\n")
            for (frame in request.frames) {
                append("   R.push([ true, ").append(PixInsightScriptWriter.quotedPath(frame.registered)).append(", ")
                append(frame.drizzleData?.let { PixInsightScriptWriter.quotedPath(it) } ?: "\"\"").append(", ")
                append(frame.normalizationData?.let { PixInsightScriptWriter.quotedPath(it) } ?: "\"\"").append(" ]);\n")
            }
            append("   II.images = R;\n")
            append("   II.weightMode = ImageIntegration.").append(effectiveWeighting.pjsrName ?: "DontCare").append(";\n")
            if (effectiveWeighting == WeightingMethod.PSF_SIGNAL && request.capabilities.isVersionAtLeastBaseline) {
                append("#iflt __PI_BUILD__ 1707\n")
                append("   __notes.push(")
                    .append(PixInsightScriptWriter.quotedAsciiText("Weight overshoot protection was not set: this PixInsight is older than 1.9.6."))
                    .append(");\n")
                append("#else\n")
                append("   __notes.push(")
                    .append(PixInsightScriptWriter.quotedAsciiText("Weight overshoot protection on (per image, PixInsight 1.9.6+)."))
                    .append(");\n")
                append("   II.weightOvershootProtection = true;\n")
                append("   II.weightOvershootMethod = ImageIntegration.WeightOvershoot_PerImage;\n")
                append("#endif\n")
            }
            append("   II.rejection = ImageIntegration.").append(rejection.pjsrName ?: "NoRejection").append(";\n")
            append("   II.pcClipLow = ").append(request.settings.percentileLow).append(";\n")
            append("   II.pcClipHigh = ").append(request.settings.percentileHigh).append(";\n")
            append("   II.sigmaLow = ").append(request.settings.sigmaLow).append(";\n")
            append("   II.sigmaHigh = ").append(request.settings.sigmaHigh).append(";\n")
            append("   II.winsorizationCutoff = ").append(request.settings.winsorizationCutoff).append(";\n")
            append("   II.linearFitLow = ").append(request.settings.linearFitLow).append(";\n")
            append("   II.linearFitHigh = ").append(request.settings.linearFitHigh).append(";\n")
            append("   II.esdOutliersFraction = ").append(request.settings.esdOutliers).append(";\n")
            append("   II.esdAlpha = ").append(request.settings.esdSignificance).append(";\n")
            append("   II.esdLowRelaxation = ").append(request.settings.esdLowRelaxation).append(";\n")
            append("   II.largeScaleClipLow = ").append(request.settings.largeScaleClipLow).append(";\n")
            append("   II.largeScaleClipLowProtectedLayers = ").append(request.settings.largeScaleClipLowLayers).append(";\n")
            append("   II.largeScaleClipLowGrowth = ").append(request.settings.largeScaleClipLowGrowth).append(";\n")
            append("   II.largeScaleClipHigh = ").append(request.settings.largeScaleClipHigh).append(";\n")
            append("   II.largeScaleClipHighProtectedLayers = ").append(request.settings.largeScaleClipHighLayers).append(";\n")
            append("   II.largeScaleClipHighGrowth = ").append(request.settings.largeScaleClipHighGrowth).append(";\n")
            // Normalization mode and rejection normalization travel together.
            if (anyNormalization) {
                append("   II.normalization = ImageIntegration.LocalNormalization;\n")
                append("   II.rejectionNormalization = ImageIntegration.LocalRejectionNormalization;\n")
            } else {
                append("   II.normalization = ImageIntegration.AdditiveWithScaling;\n")
                append("   II.rejectionNormalization = ImageIntegration.Scale;\n")
            }
            append("   II.subtractPedestals = false;\n")
            append("   II.generateDrizzleData = ").append(anyDrizzle).append(";\n")
            append("   II.generateRejectionMaps = ").append(request.rejectionMapPath != null).append(";\n")
            append("   II.generateIntegratedImage = true;\n")
            append("   II.evaluateSNR = true;\n")
            append("   II.showImages = false;\n")
            append("   II.noGUIMessages = true;\n")
            append("   II.closePreviousImages = false;\n")
            append("   var __rv = II.executeGlobal();\n")
            append("\n")
            // The integration is taken from the instance's own image id, not
            // from a window title lookup.
            append("   if (II.integrationImageId) {\n")
            append("      var W = ImageWindow.windowById(II.integrationImageId);\n")
            append("      __frameCount = II.numberOfImages;\n")
            append("      W.saveAs(__output, false, false, false, false, \"").append("no-compress-data").append("\");\n")
            append("      W.forceClose();\n")
            append("      __ok = File.exists(__output);\n")
            append("      if (!__ok) __error = \"ImageIntegration produced an image but saving it left no file\";\n")
            append("   } else {\n")
            append("      __error = __rv ? \"ImageIntegration produced no integrated image\" : \"ImageIntegration.executeGlobal() refused the job and returned false, reporting nothing - the usual cause is a weighting or normalization mode the input frames cannot support\";\n")
            append("   }\n")
            if (request.rejectionMapPath != null) {
                append("   if (II.lowRejectionMapImageId) {\n")
                append("      var LM = ImageWindow.windowById(II.lowRejectionMapImageId);\n")
                append("      LM.saveAs(").append(PixInsightScriptWriter.quotedPath(request.rejectionMapPath))
                    .append(", false, false, false, false, \"").append("no-compress-data").append("\");\n")
                append("      LM.forceClose();\n")
                append("      __rejectionMap = ").append(PixInsightScriptWriter.quotedPath(request.rejectionMapPath)).append(";\n")
                append("   }\n")
                append("   if (II.highRejectionMapImageId) ImageWindow.windowById(II.highRejectionMapImageId).forceClose();\n")
                append("   if (II.slopeMapImageId) ImageWindow.windowById(II.slopeMapImageId).forceClose();\n")
            }
            append("} catch (e) {\n")
            append("   __error = \"\" + e;\n")
            append("} finally {\n")
            append("   __writeResult(new Date().toISOString());\n")
            append("}\n")
        }

    /**
     * The DrizzleIntegration script: integrates one filter's drizzle data,
     * with its local normalization data where there is any, and saves the
     * drizzled master.
     */
    fun drizzleScript(request: DrizzleIntegrationRun, generatedAt: String, version: String): String =
        buildString {
            val kernel = request.settings.drizzleKernelType
            append("#engine v8\n")
            append("// NightFront ").append(PixInsightScriptWriter.singleLineText(version))
                .append(" - drizzle integration script generated ").append(PixInsightScriptWriter.singleLineText(generatedAt)).append(".\n")
            append("// Do not edit - NightFront regenerates this file on every stacking run.\n")
            append("CoreApplication.ensureMinimumVersion(1, 9, 4);\n")
            append("\n")
            append("var __resultPath = ").append(PixInsightScriptWriter.quotedPath(request.resultPath)).append(";\n")
            append("var __filter = ").append(PixInsightScriptWriter.jsStringLiteral(request.filter)).append(";\n")
            append("var __output = ").append(PixInsightScriptWriter.quotedPath(request.outputPath)).append(";\n")
            append("var __startedAt = new Date().toISOString();\n")
            append("var __ok = false;\n")
            append("var __frameCount = null;\n")
            append("var __rejectionMap = null;\n")
            append("var __error = null;\n")
            append("var __notes = [];\n")
            append("var __channels = null;\n")
            // Whether executeGlobal returned true, and the filtered console.
            append("var __executed = null;\n")
            append("var __console = null;\n")
            append("var __capturing = false;\n")
            if (kernel.pjsrName == null) {
                append("__notes.push(")
                    .append(
                        PixInsightScriptWriter.quotedAsciiText(
                            "PixInsight has no \"${kernel.label}\" drizzle kernel; Square was used instead.",
                        ),
                    )
                    .append(");\n")
            }
            append("\n")
            append("function __writeResult(finishedAt) {\n")
            append("   var f = new File;\n")
            append("   f.createForWriting(__resultPath);\n")
            append(
                "   f.outText(JSON.stringify({ version: 1, startedAt: __startedAt, " +
                    "finishedAt: finishedAt, filter: __filter, " +
                    "output: __ok ? __output : null, ok: __ok, " +
                    "frameCount: __frameCount, rejectionMap: __rejectionMap, " +
                    "error: __error, notes: __notes, channels: __channels, " +
                    "executed: __executed, console: __console }, null, 2));\n",
            )
            append("   f.close();\n")
            append("}\n")
            append(consoleCaptureScript("DrizzleIntegration"))
            append("\n")
            append("__writeResult(null);\n")
            append("\n")
            append("try {\n")
            append("   var DZ = new DrizzleIntegration;\n")
            append("   var R = [];\n")
            for ((i, dz) in request.drizzleData.withIndex()) {
                val norm = request.normalizationData.getOrNull(i)
                append("   R.push([ true, ").append(PixInsightScriptWriter.quotedPath(dz)).append(", ")
                append(norm?.let { PixInsightScriptWriter.quotedPath(it) } ?: "\"\"").append(" ]);\n")
            }
            append("   DZ.inputData = R;\n")
            append("   DZ.scale = ").append(request.settings.drizzleScale).append(";\n")
            append("   DZ.dropShrink = ").append(request.settings.effectiveDrizzlePixfrac).append(";\n")
            append("   DZ.useLUT = ").append(request.settings.drizzleFastMode).append(";\n")
            append("   DZ.kernelFunction = DrizzleIntegration.").append(kernel.pjsrName ?: "Kernel_Square").append(";\n")
            append("   DZ.enableLocalNormalization = ").append(request.normalizationData.isNotEmpty()).append(";\n")
            val cfa = request.cfaPattern
            if (cfa != null) {
                append("   DZ.enableCFA = true;\n")
                append("   DZ.cfaPattern = ").append(PixInsightScriptWriter.jsStringLiteral(cfa)).append(";\n")
            } else {
                append("   DZ.enableCFA = false;\n")
            }
            append("   DZ.showImages = false;\n")
            append("   DZ.noGUIMessages = true;\n")
            append("   DZ.closePreviousImages = false;\n")
            append("   __consoleBegin();\n")
            append("   var __rv = DZ.executeGlobal();\n")
            append("   __executed = (__rv === true);\n")
            append("   __consoleEnd();\n")
            append("\n")
            append("   if (DZ.integrationImageId) {\n")
            append("      var W = ImageWindow.windowById(DZ.integrationImageId);\n")
            append("      __channels = W.mainView.image.numberOfChannels;\n")
            append("      W.saveAs(__output, false, false, false, false, \"").append("no-compress-data").append("\");\n")
            append("      W.forceClose();\n")
            append("      __ok = File.exists(__output);\n")
            append("      if (!__ok) __error = \"DrizzleIntegration produced an image but saving it left no file\";\n")
            append("   } else {\n")
            append("      __error = __rv ? \"DrizzleIntegration produced no integrated image\" : \"")
                .append("DrizzleIntegration.executeGlobal() refused the job and returned false")
                .append("\";\n")
            append("   }\n")
            append("   if (DZ.weightImageId) ImageWindow.windowById(DZ.weightImageId).forceClose();\n")
            append("} catch (e) {\n")
            append("   __error = \"\" + e;\n")
            append("} finally {\n")
            append("   __consoleEnd();\n")
            append("   __writeResult(new Date().toISOString());\n")
            append("}\n")
        }

    /**
     * The plate-solve script: one launch for every master of the run.
     *
     * ImageSolver is included as a library. The masters are grouped by pixel
     * grid; in each grid the masters are solved most stars first until one
     * solves, and its solution is copied onto the rest. A master is tried on
     * every VizieR server it needs, starting with the last one that answered.
     * Each master's row is written as soon as it is known. When [PlateSolveRun]
     * carries points to locate, they are projected onto the first target's
     * solved output and written to their own result file.
     */
    fun plateSolveScript(request: PlateSolveRun, generatedAt: String, version: String): String =
        buildString {
            append("#engine v8\n")
            append("// NightFront ").append(PixInsightScriptWriter.singleLineText(version))
                .append(" - plate-solve script generated ").append(PixInsightScriptWriter.singleLineText(generatedAt)).append(".\n")
            append("// Do not edit - NightFront regenerates this file on every stacking run.\n")
            append("// ImageSolver 6.x included as a library (1.9.6 transit study section 13.1).\n")
            append("CoreApplication.ensureMinimumVersion(1, 9, 4);\n")
            append("#iflt __PI_BUILD__ 1707\n")
            append("#error NightFront: plate solving a stack needs PixInsight 1.9.6 or later.\n")
            append("#endif\n")
            // Must precede the include.
            append("#define SETTINGS_MODULE \"").append("NightFrontPlateSolve").append("\"\n")
            append("#define USE_SOLVER_LIBRARY true\n")
            append("Parameters.set(\"non_interactive\", true);\n")
            append("#include ").append(PixInsightScriptWriter.quotedPath(request.imageSolverScript)).append("\n")
            append("\n")
            append("var __resultPath = ").append(PixInsightScriptWriter.quotedPath(request.resultPath)).append(";\n")
            append("// The VizieR servers, in the order a master tries them (PixInsightPlateSolve.vizierMirrors).\n")
            append("var __servers = [")
            val servers = request.vizierServers.ifEmpty { PlateSolveHelper.catalogServers }
            for ((i, server) in servers.withIndex()) {
                if (i > 0) append(", ")
                append(PixInsightScriptWriter.jsStringLiteral(server))
            }
            append("];\n")
            append("// Each pixel grid's masters, as indexes into T, most stars first (PixInsightPlateSolve.solveGrids).\n")
            append("var __grids = [")
            for ((i, grid) in request.grids.withIndex()) {
                if (i > 0) append(", ")
                append("[").append(grid.joinToString(", ")).append("]")
            }
            append("];\n")
            append("// The server a master tries first: the last one that answered (keep what worked).\n")
            append("var __current = 0;\n")
            append("// The servers that failed on the server in this launch: never tried again after their failure.\n")
            append("var __failed = [];\n")
            append("// Catalog error (<catalog>): <reason> - ImageSolverEngine.js:651-656 (PixInsightPlateSolve.isVizierServerFailure).\n")
            append("var __serverFailure = new RegExp(").append(PixInsightScriptWriter.jsStringLiteral("Catalog error \\(([^)]*)\\):")).append(");\n")
            append("// Catalog <name>: <n> objects (PixInsightPlateSolve.CATALOG_COUNT_PATTERN): an answer with n = 0 is a server failure.\n")
            append("var __catalogCount = new RegExp(")
                .append(PixInsightScriptWriter.jsStringLiteral("Catalog [^\\r\\n]*?(?:</b>)?: (?:Data retrieved from cache \\()?(\\d+) objects(?! inside)"))
                .append(", \"g\");\n")
            append("var __startedAt = new Date().toISOString();\n")
            append("var __masters = [];\n")
            append("var __error = null;\n")
            append("var __capturing = false;\n")
            append("\n")
            append("// Printable ASCII only: PixInsight's writer keeps a character's low byte.\n")
            append("function __ascii(s) {\n")
            append("   if (s === null || s === undefined) return null;\n")
            append("   var k = String(s);\n")
            append("   var a = \"\";\n")
            append("   for (var j = 0; j < k.length; ++j) {\n")
            append("      var c = k.charCodeAt(j);\n")
            append("      a += (c == 9 || c == 10 || c == 13 || (c >= 32 && c < 127)) ? k.charAt(j) : \"?\";\n")
            append("   }\n")
            append("   return a;\n")
            append("}\n")
            append("\n")
            append("// PixInsight's console around solveImage - the seed, the catalog and the errors (PixInsightPlateSolve.CONSOLE_MARKERS).\n")
            append("function __consoleBegin() {\n")
            append("   try { console.endLog(); } catch (x) {}\n")
            append("   try { console.beginLog(); __capturing = true; } catch (x) {}\n")
            append("}\n")
            append("function __consoleEnd() {\n")
            append("   if (!__capturing) return null;\n")
            append("   __capturing = false;\n")
            append("   var t = \"\";\n")
            append("   try { t = String(console.endLog().utf8ToString()); } catch (x) { t = \"(console capture failed: \" + x + \")\"; }\n")
            append("   var nl = String.fromCharCode(10);\n")
            append("   var lines = t.split(nl);\n")
            // Only the lines carrying one of these markers are kept.
            append("   var marks = [")
            for ((i, mark) in PlateSolveHelper.ignoreLinePrefixes.withIndex()) {
                if (i > 0) append(", ")
                append(PixInsightScriptWriter.jsStringLiteral(mark))
            }
            append("];\n")
            append("   var kept = [];\n")
            append("   for (var i = 0; i < lines.length; ++i) {\n")
            append("      for (var m = 0; m < marks.length; ++m) {\n")
            append("         if (lines[i].indexOf(marks[m]) >= 0) { kept.push(lines[i]); break; }\n")
            append("      }\n")
            append("   }\n")
            append("   var k = kept.join(nl);\n")
            append("   if (k.length > 20000) k = k.substring(0, 12000) + nl + \"[... console cut ...]\" + nl + k.substring(k.length - 8000);\n")
            append("   return __ascii(k);\n")
            append("}\n")
            append("\n")
            append("function __writeResult(finishedAt) {\n")
            append("   var f = new File;\n")
            append("   f.createForWriting(__resultPath);\n")
            append("   f.outText(JSON.stringify({ version: 1, startedAt: __startedAt, finishedAt: finishedAt, masters: __masters, error: __ascii(__error) }, null, 2));\n")
            append("   f.close();\n")
            append("}\n")
            append("\n")
            append("// Whether an attempt failed on its VizieR SERVER: a catalog error with a reason, on a catalog that is not local Gaia XPSD.\n")
            append("function __isServerFailure(e) {\n")
            append("   if (e === null || e === undefined) return false;\n")
            append("   var m = __serverFailure.exec(String(e));\n")
            append("   if (m === null) return false;\n")
            append("   var c = String(m[1]).trim();\n")
            append("   return c.length > 0 && !c.endsWith(").append(PixInsightScriptWriter.jsStringLiteral("_XPSD")).append(");\n")
            append("}\n")
            append("\n")
            append("// Whether a failed attempt's VizieR server answered with 0 catalog objects (PixInsightPlateSolve.isEmptyCatalogAnswer).\n")
            append("function __isEmptyAnswer(r) {\n")
            append("   if (r.ok || !r.vizier || r.console === null || r.console === undefined) return false;\n")
            append("   var c = (r.catalog === null || r.catalog === undefined) ? \"\" : String(r.catalog).trim();\n")
            append("   if (c.length == 0 || c.endsWith(").append(PixInsightScriptWriter.jsStringLiteral("_XPSD")).append(")) return false;\n")
            append("   var zero = false;\n")
            append("   var m;\n")
            append("   __catalogCount.lastIndex = 0;\n")
            append("   while ((m = __catalogCount.exec(r.console)) !== null) {\n")
            append("      if (parseInt(m[1], 10) != 0) return false;\n")
            append("      zero = true;\n")
            append("   }\n")
            append("   return zero;\n")
            append("}\n")
            append("\n")
            append("// The server tried first: [i] while it has not failed, else the first server in the list that has not (all failed: [i]).\n")
            append("function __liveFrom(i) {\n")
            append("   if (!__failed[i]) return i;\n")
            append("   for (var j = 0; j < __servers.length; ++j) {\n")
            append("      if (!__failed[j]) return j;\n")
            append("   }\n")
            append("   return i;\n")
            append("}\n")
            append("\n")
            append("// The master's own SITELAT/SITELONG, read before a solve or a copy rewrites its keywords.\n")
            append("function __siteKeywords(w) {\n")
            append("   var site = [];\n")
            append("   var k0 = w.keywords;\n")
            append("   for (var q0 = 0; q0 < k0.length; ++q0) {\n")
            append("      if (k0[q0].name == \"SITELAT\" || k0[q0].name == \"SITELONG\") site.push(k0[q0]);\n")
            append("   }\n")
            append("   return site;\n")
            append("}\n")
            append("\n")
            append("// Puts back the SITELAT/SITELONG the solution's keyword update removed, and the solution if that dropped it.\n")
            append("function __restoreSite(w, site) {\n")
            append("   if (site.length == 0) return;\n")
            append("   var k1 = w.keywords;\n")
            append("   var have = {};\n")
            append("   var merged = [];\n")
            append("   for (var q2 = 0; q2 < k1.length; ++q2) { merged.push(k1[q2]); have[k1[q2].name] = true; }\n")
            append("   var restored = false;\n")
            append("   for (var q3 = 0; q3 < site.length; ++q3) {\n")
            append("      if (!have[site[q3].name]) { merged.push(site[q3]); restored = true; }\n")
            append("   }\n")
            append("   if (restored) {\n")
            append("      w.mainView.beginProcess(UndoFlag.Keywords);\n")
            append("      w.keywords = merged;\n")
            append("      w.mainView.endProcess();\n")
            append("      if (!w.hasAstrometricSolution) w.regenerateAstrometricSolution();\n")
            append("   }\n")
            append("}\n")
            append("\n")
            append("// One master on every server it needs, in this launch: the last one that answered first, then each one not yet failed.\n")
            append("function __solveMaster(t) {\n")
            append("   var order = [__current];\n")
            append("   for (var j = 0; j < __servers.length; ++j) {\n")
            append("      if (j != __current && !__failed[j]) order.push(j);\n")
            append("   }\n")
            append("   var tried = [];\n")
            append("   var r = null;\n")
            append("   for (var a = 0; a < order.length; ++a) {\n")
            append("      if (a > 0) console.writeln(\"NightFront: VizieR server \" + __servers[order[a - 1]] + \" failed - solving \" + t.filter + \" again on \" + __servers[order[a]]);\n")
            append("      r = __solveOne(t, __servers[order[a]]);\n")
            append("      if (__isEmptyAnswer(r)) {\n")
            append("         r.error = \"Catalog error (\" + r.catalog + \"): ")
                .append("the server returned no catalog stars")
                .append(" (0 objects) - ImageSolver: \" + r.error;\n")
            // The cached empty answer must not be replayed on the next attempt.
            append("         try { __vizier_cache__.Clear(); } catch (x) {}\n")
            append("      }\n")
            append("      tried.push({ server: r.server, ok: r.ok, error: r.error, startedAt: r.startedAt, finishedAt: r.finishedAt, catalog: r.catalog, vizier: r.vizier, console: r.console });\n")
            append("      if (!__isServerFailure(r.error)) {\n")
            append("         if (r.vizier && !__failed[order[a]]) __current = order[a];\n")
            append("         break;\n")
            append("      }\n")
            append("      __failed[order[a]] = true;\n")
            append("      __current = __liveFrom(__current);\n")
            append("   }\n")
            append("   r.startedAt = tried[0].startedAt;\n")
            append("   r.attempts = tried;\n")
            append("   return r;\n")
            append("}\n")
            append("\n")
            append("function __solveOne(t, server) {\n")
            append("   var r = { filter: __ascii(t.filter), input: __ascii(t.master), output: null, ok: false, error: null, startedAt: new Date().toISOString(), finishedAt: null, catalog: null, vizier: false, server: __ascii(server), console: null };\n")
            append("   var ws = null;\n")
            append("   try {\n")
            append("      if (File.exists(t.out)) File.remove(t.out);\n")
            append("      ws = ImageWindow.open(t.master);\n")
            append("      if (!ws || ws.length == 0) {\n")
            append("         r.error = \"could not open the master\";\n")
            append("         return r;\n")
            append("      }\n")
            append("      var w = ws[0];\n")
            append("      var site = __siteKeywords(w);\n")
            append("      var S = new ImageSolver;\n")
            append("      S.useDefaultSettings = true;\n")
            append("      S.interactive = false;\n")
            append("      S.initialize(w, false);\n")
            append("      S.solverCfg.blindSolver = BlindSolverMode.Automatic;\n")
            append("      S.solverCfg.vizierServer = server;\n")
            // Seeds the solver with the target's position and scale where known;
            // a drizzled master's focal-length resolution is divided by its scale.
            append("      var seedCoordinates = false, seedScale = false;\n")
            append("      if (t.ra !== null && t.dec !== null) {\n")
            append("         S.metadata.ra = t.ra;\n")
            append("         S.metadata.dec = t.dec;\n")
            append("         seedCoordinates = true;\n")
            append("      }\n")
            append("      if (t.scale !== null) {\n")
            append("         S.metadata.resolution = t.scale / 3600;\n")
            append("         S.metadata.useFocal = false;\n")
            append("         seedScale = true;\n")
            append("      }\n")
            append("      if (t.scale === null && t.drizzle !== null && S.metadata.useFocal === true && S.metadata.resolution !== null && S.metadata.resolution > 0) {\n")
            append("         S.metadata.resolution = S.metadata.resolution / t.drizzle;\n")
            append("         S.metadata.useFocal = false;\n")
            append("      }\n")
            append("      S.userSeed = { coordinates: seedCoordinates, scale: seedScale };\n")
            append("      var solvedOk;\n")
            append("      __consoleBegin();\n")
            append("      try {\n")
            append("         solvedOk = S.solveImage(w);\n")
            append("      } finally {\n")
            append("         r.console = __consoleEnd();\n")
            append("         try { r.catalog = __ascii(S.catalogName); r.vizier = (S.catalog instanceof VizierCatalog); } catch (q1) {}\n")
            append("      }\n")
            append("      __restoreSite(w, site);\n")
            append("      if (solvedOk === false) {\n")
            append("         r.error = \"ImageSolver reported that it did not solve the image\";\n")
            append("         return r;\n")
            append("      }\n")
            append("      var M = new AstrometricMetadata;\n")
            append("      M.ExtractMetadata(w);\n")
            append("      if (!M.projection || !M.ref_I_G) {\n")
            append("         r.error = \"ImageSolver gave no astrometric solution\";\n")
            append("         return r;\n")
            append("      }\n")
            append("      w.saveAs(t.out, false, false, false, false, \"").append("no-compress-data").append("\");\n")
            append("      r.ok = File.exists(t.out);\n")
            append("      r.output = r.ok ? t.out : null;\n")
            append("      if (!r.ok) r.error = \"the solved master was not written\";\n")
            append("   } catch (e) {\n")
            append("      r.error = __ascii(\"\" + e);\n")
            append("   } finally {\n")
            append("      try { if (ws && ws.length > 0) ws[0].forceClose(); } catch (q) {}\n")
            append("      r.finishedAt = new Date().toISOString();\n")
            append("   }\n")
            append("   return r;\n")
            append("}\n")
            append("\n")
            append("// A master the launch has not reached yet: its slot holds this until its own row replaces it.\n")
            append("function __pending(t) {\n")
            append("   return { filter: __ascii(t.filter), input: __ascii(t.master), ok: false, pending: true };\n")
            append("}\n")
            append("\n")
            append("// Each master's row in ITS slot (target order), flushed at once.\n")
            append("function __setRow(i, r) {\n")
            append("   __masters[i] = r;\n")
            append("   __writeResult(null);\n")
            append("}\n")
            append("\n")
            append("// The solved master's saved copy, reopened: the source every copy of its grid is taken from.\n")
            append("function __openSolved(s) {\n")
            append("   try {\n")
            append("      var ws = ImageWindow.open(s.out);\n")
            append("      return (ws && ws.length > 0) ? ws[0] : null;\n")
            append("   } catch (e) {\n")
            append("      return null;\n")
            append("   }\n")
            append("}\n")
            append("\n")
            append("// The solution of sw (s solved) copied onto t: same pixel grid only, the TARGET is the receiver (1.9.6 study 8.6).\n")
            append("function __copyOne(t, sw, s, prior) {\n")
            append("   var r = { filter: __ascii(t.filter), input: __ascii(t.master), output: null, ok: false, error: null, startedAt: new Date().toISOString(), finishedAt: null, catalog: null, vizier: false, server: null, console: null, copiedFrom: __ascii(s.master), attempts: (prior !== null) ? prior.attempts : [] };\n")
            append("   var ws = null;\n")
            append("   try {\n")
            append("      if (File.exists(t.out)) File.remove(t.out);\n")
            append("      if (!sw || !sw.hasAstrometricSolution) {\n")
            append("         r.error = \"the solved master could not be reopened with its solution\";\n")
            append("         return r;\n")
            append("      }\n")
            append("      ws = ImageWindow.open(t.master);\n")
            append("      if (!ws || ws.length == 0) {\n")
            append("         r.error = \"could not open the master\";\n")
            append("         return r;\n")
            append("      }\n")
            append("      var w = ws[0];\n")
            append("      var a = sw.mainView.image;\n")
            append("      var b = w.mainView.image;\n")
            append("      if (a.width != b.width || a.height != b.height) {\n")
            append("         r.error = \"not on the solved master's pixel grid (\" + b.width + \"x\" + b.height + \", the solved master is \" + a.width + \"x\" + a.height + \")\";\n")
            append("         return r;\n")
            append("      }\n")
            append("      var site = __siteKeywords(w);\n")
            append("      w.copyAstrometricSolution(sw);\n")
            append("      if (!w.hasAstrometricSolution) {\n")
            append("         r.error = \"the copied solution did not take\";\n")
            append("         return r;\n")
            append("      }\n")
            append("      __restoreSite(w, site);\n")
            append("      w.saveAs(t.out, false, false, false, false, \"").append("no-compress-data").append("\");\n")
            append("      r.ok = File.exists(t.out);\n")
            append("      r.output = r.ok ? t.out : null;\n")
            append("      if (!r.ok) r.error = \"the master with the copied solution was not written\";\n")
            append("   } catch (e) {\n")
            append("      r.error = __ascii(\"\" + e);\n")
            append("   } finally {\n")
            append("      try { if (ws && ws.length > 0) ws[0].forceClose(); } catch (q) {}\n")
            append("      r.finishedAt = new Date().toISOString();\n")
            append("   }\n")
            append("   return r;\n")
            append("}\n")
            append("\n")
            // A copy that fails on a master with no row of its own yet falls
            // back to solving that master by itself.
            append("// One pixel grid: solve its masters most stars first until one solves, then copy that solution onto the rest.\n")
            append("function __solveGrid(G, T) {\n")
            append("   var src = -1;\n")
            append("   for (var k = 0; k < G.length && src < 0; ++k) {\n")
            append("      var r = __solveMaster(T[G[k]]);\n")
            append("      __setRow(G[k], r);\n")
            append("      if (r.ok) src = G[k];\n")
            append("   }\n")
            append("   if (src < 0) return;\n")
            append("   var sw = __openSolved(T[src]);\n")
            append("   try {\n")
            append("      for (var k2 = 0; k2 < G.length; ++k2) {\n")
            append("         var i = G[k2];\n")
            append("         if (i == src) continue;\n")
            append("         var prior = __masters[i].pending ? null : __masters[i];\n")
            append("         var c = __copyOne(T[i], sw, T[src], prior);\n")
            append("         if (!c.ok && prior === null) {\n")
            append("            var own = __solveMaster(T[i]);\n")
            append("            own.copyError = c.error;\n")
            append("            c = own;\n")
            append("         } else if (!c.ok) {\n")
            append("            prior.copyError = c.error;\n")
            append("            c = prior;\n")
            append("         }\n")
            append("         __setRow(i, c);\n")
            append("      }\n")
            append("   } finally {\n")
            append("      try { if (sw) sw.forceClose(); } catch (q) {}\n")
            append("   }\n")
            append("}\n")
            append("\n")
            append("__writeResult(null);\n")
            append("\n")
            append("try {\n")
            append("   var T = [];\n")
            for (target in request.targets) {
                append("   T.push({ filter: ").append(PixInsightScriptWriter.jsStringLiteral(target.filter))
                append(", master: ").append(PixInsightScriptWriter.quotedPath(target.master))
                append(", out: ").append(PixInsightScriptWriter.quotedPath(target.solvedOutput))
                append(", drizzle: ").append(jsNumberOrNull(target.headerScaleDivisor))
                append(", ra: ").append(jsNumberOrNull(target.raDeg))
                append(", dec: ").append(jsNumberOrNull(target.decDeg))
                append(", scale: ").append(jsNumberOrNull(target.arcsecPerPixel))
                append(" });\n")
            }
            // Every slot starts pending, so the file names every master
            // before any grid runs.
            append("   for (var i = 0; i < T.length; ++i) __masters.push(__pending(T[i]));\n")
            append("   __writeResult(null);\n")
            append("   for (var g = 0; g < __grids.length; ++g) __solveGrid(__grids[g], T);\n")
            append("} catch (e) {\n")
            append("   __error = \"\" + e;\n")
            append("} finally {\n")
            append("   __writeResult(new Date().toISOString());\n")
            append("}\n")
            // Where each point falls on the first target's solved output,
            // written to the locate result file.
            val locate = request.locate
            if (locate != null) {
                val frame = request.targets.firstOrNull()
                append("\n")
                append("// Where each point falls on the first target's solved output: AperturePhotometry's own LocateObject call.\n")
                append("var __L = { version: 1, ok: false, width: null, height: null, scale: null, points: [], error: null };\n")
                append("var __P = [];\n")
                for (point in locate.points) {
                    append("__P.push({ id: ").append(PixInsightScriptWriter.quotedAsciiText(point.id))
                    append(", ra: ").append(jsNumberOrNull(point.raDeg))
                    append(", dec: ").append(jsNumberOrNull(point.decDeg)).append(" });\n")
                }
                append("var __lw = null;\n")
                append("try {\n")
                if (frame == null) {
                    append("   __L.error = \"nothing was solved\";\n")
                } else {
                    append("   if (__masters.length > 0 && __masters[0] && __masters[0].ok) {\n")
                    append("      var __lws = ImageWindow.open(").append(PixInsightScriptWriter.quotedPath(frame.solvedOutput)).append(");\n")
                    append("      __lw = (__lws && __lws.length > 0) ? __lws[0] : null;\n")
                    append("      if (__lw === null) {\n")
                    append("         __L.error = \"the solved image could not be reopened\";\n")
                    append("      } else {\n")
                    append("         var __LM = new AstrometricMetadata;\n")
                    append("         __LM.ExtractMetadata(__lw);\n")
                    append("         if (!__LM.projection || !__LM.ref_I_G) {\n")
                    append("            __L.error = \"the solved image carries no astrometric solution\";\n")
                    append("         } else {\n")
                    append("            __L.width = __lw.mainView.image.width;\n")
                    append("            __L.height = __lw.mainView.image.height;\n")
                    append("            __L.scale = (__LM.resolution > 0) ? __LM.resolution * 3600 : null;\n")
                    append("            for (var __i = 0; __i < __P.length; ++__i) {\n")
                    append("               var __q = null;\n")
                    append("               try { __q = __LM.Convert_RD_I(new Point(__P[__i].ra, __P[__i].dec)); } catch (x) { __q = null; }\n")
                    append("               var __ok = __q !== null && __q !== undefined && isFinite(__q.x) && isFinite(__q.y);\n")
                    append("               __L.points.push({ id: __P[__i].id, x: __ok ? __q.x : null, y: __ok ? __q.y : null });\n")
                    append("            }\n")
                    append("            __L.ok = true;\n")
                    append("         }\n")
                    append("      }\n")
                    append("   } else {\n")
                    append("      __L.error = \"the image was not solved\";\n")
                    append("   }\n")
                }
                append("} catch (e) {\n")
                append("   __L.error = __ascii(\"\" + e);\n")
                append("} finally {\n")
                append("   try { if (__lw) __lw.forceClose(); } catch (q) {}\n")
                append("   var __lf = new File;\n")
                append("   __lf.createForWriting(").append(PixInsightScriptWriter.quotedPath(locate.resultPath)).append(");\n")
                append("   __lf.outText(JSON.stringify(__L, null, 2));\n")
                append("   __lf.close();\n")
                append("}\n")
            }
        }

    /** A finite number as plain JavaScript text; null and non-finite values as null. */
    private fun jsNumberOrNull(value: Double?): String =
        if (value != null && value.isFinite()) {
            BigDecimal.valueOf(value).toPlainString()
        } else {
            "null"
        }

    /**
     * The autocrop script. The crop region of each master is computed from its
     * rejection map; the common region over all masters is taken (max x0/y0,
     * min x1/y1), then each master is cropped to it - and its drizzle master,
     * when it has one, to the same region scaled by the drizzle factor.
     */
    fun autocropScript(request: AutocropRun, generatedAt: String, version: String): String =
        buildString {
            append("#engine v8\n")
            append("// NightFront ").append(PixInsightScriptWriter.singleLineText(version))
                .append(" - autocrop script generated ").append(PixInsightScriptWriter.singleLineText(generatedAt)).append(".\n")
            append("// Do not edit - NightFront regenerates this file on every stacking run.\n")
            append("// The crop-region algorithm is a transcription of WBPP BPP-processing.js getAutocropRegion.\n")
            append("CoreApplication.ensureMinimumVersion(1, 9, 4);\n")
            append("\n")
            append("var __resultPath = ").append(PixInsightScriptWriter.quotedPath(request.resultPath)).append(";\n")
            append("var __startedAt = new Date().toISOString();\n")
            append("var __masters = [];\n")
            append("var __cropRegion = null;\n")
            append("var __error = null;\n")
            append("var __notes = [];\n")
            append("\n")
            append("function __writeResult(finishedAt) {\n")
            append("   var f = new File;\n")
            append("   f.createForWriting(__resultPath);\n")
            append(
                "   f.outText(JSON.stringify({ version: 1, startedAt: __startedAt, " +
                    "finishedAt: finishedAt, cropRegion: __cropRegion, masters: __masters, " +
                    "error: __error, notes: __notes }, null, 2));\n",
            )
            append("   f.close();\n")
            append("}\n")
            append("\n")
            append(autocropFunctions())
            append("\n")
            append("__writeResult(null);\n")
            append("\n")
            append("try {\n")
            append("   var T = [];\n")
            for (target in request.targets) {
                append("   T.push({ filter: ").append(PixInsightScriptWriter.jsStringLiteral(target.filter))
                append(", master: ").append(PixInsightScriptWriter.quotedPath(target.master))
                append(", map: ").append(PixInsightScriptWriter.quotedPath(target.rejectionMap))
                append(", out: ").append(PixInsightScriptWriter.quotedPath(target.croppedOutput))
                append(", dz: ").append(target.drizzleMaster?.let { PixInsightScriptWriter.quotedPath(it) } ?: "null")
                append(", dzOut: ").append(target.drizzleCroppedOutput?.let { PixInsightScriptWriter.quotedPath(it) } ?: "null")
                append(" });\n")
            }
            append("\n")
            append("   var ix0 = -1, iy0 = -1, ix1 = 1000000, iy1 = 1000000;\n")
            append("   var found = 0;\n")
            append("   for (var i = 0; i < T.length; ++i) {\n")
            append("      var r = __autocropRegion(T[i].map);\n")
            append("      if (!r) {\n")
            append(
                "         __notes.push(\"No crop region could be computed from the rejection " +
                    "map for \" + T[i].filter + \".\");\n",
            )
            append("         continue;\n")
            append("      }\n")
            append("      if (r.x0 > ix0) ix0 = r.x0;\n")
            append("      if (r.y0 > iy0) iy0 = r.y0;\n")
            append("      if (r.x1 < ix1) ix1 = r.x1;\n")
            append("      if (r.y1 < iy1) iy1 = r.y1;\n")
            append("      found++;\n")
            append("   }\n")
            append("\n")
            append("   if (found == 0 || ix1 <= ix0 || iy1 <= iy0) {\n")
            append("      __error = \"the common crop region is empty; the masters were left uncropped\";\n")
            append("   } else {\n")
            append("      __cropRegion = ix0 + \",\" + iy0 + \",\" + ix1 + \",\" + iy1;\n")
            append("      var scale = ").append(request.drizzleFactor).append(";\n")
            append("      for (var j = 0; j < T.length; ++j) {\n")
            append("         var t = T[j];\n")
            append("         __masters.push(__cropOne(t.filter, t.master, t.out, ix0, iy0, ix1, iy1));\n")
            append("         if (t.dz && t.dzOut) {\n")
            // The drizzle master is cropped by the scaled copy of the region.
            append("            __masters.push(__cropOne(t.filter, t.dz, t.dzOut,\n")
            append("               Math.round(ix0 * scale), Math.round(iy0 * scale),\n")
            append("               Math.round(ix1 * scale), Math.round(iy1 * scale)));\n")
            append("         }\n")
            append("      }\n")
            append("   }\n")
            append("} catch (e) {\n")
            append("   __error = \"\" + e;\n")
            append("} finally {\n")
            append("   __writeResult(new Date().toISOString());\n")
            append("}\n")
        }

    /** The crop-region search and crop helpers, transcribed from WBPP BPP-processing.js getAutocropRegion. */
    private fun autocropFunctions(): String =
        """
        var __AUTOCROP_TOLERANCE = 0.25;

        function __autocropRegion(mapPath) {
           var ws = ImageWindow.open(mapPath);
           if (!ws || ws.length == 0) return null;
           var image = ws[0].mainView.image;
           var W = image.width, H = image.height;
           var bottomY = new Array(W), upperY = new Array(W);
           var rightX = new Array(H), leftX = new Array(H);
           var cx0 = 0, cy0 = 0, cx1 = 0, cy1 = 0, maxArea = 0;
           var TOL = __AUTOCROP_TOLERANCE;

           for (var row = 0; row < H; row++) {
              var x0 = 0;
              while (x0 < W && image.sample(x0, row) > TOL) x0++;
              if (x0 == W) continue;
              var x1 = W - 1;
              while (image.sample(x1, row) > TOL) x1--;
              if ((x1 - x0) * (H - row) <= maxArea && (x1 - x0) * row <= maxArea) continue;
              var yb = Math.min(__colBottom(image, bottomY, x0, H), __colBottom(image, bottomY, x1, H));
              var yt = Math.max(__colTop(image, upperY, x0, H), __colTop(image, upperY, x1, H));
              var area = (x1 - x0) * (yb - row);
              if (area > maxArea) { maxArea = area; cx0 = x0; cy0 = row; cx1 = x1; cy1 = yb; }
              area = (x1 - x0) * (row - yt);
              if (area > maxArea) { maxArea = area; cx0 = x0; cy0 = yt; cx1 = x1; cy1 = row; }
           }

           for (var col = 0; col < W; col++) {
              var y0 = 0;
              while (y0 < H && image.sample(col, y0) > TOL) y0++;
              if (y0 == H) continue;
              var y1 = H - 1;
              while (image.sample(col, y1) > TOL) y1--;
              if ((y1 - y0) * (W - col) <= maxArea && (y1 - y0) * col <= maxArea) continue;
              var xr = Math.min(__rowRight(image, rightX, y0, W), __rowRight(image, rightX, y1, W));
              var xl = Math.max(__rowLeft(image, leftX, y0, W), __rowLeft(image, leftX, y1, W));
              var area2 = (y1 - y0) * (xr - col);
              if (area2 > maxArea) { maxArea = area2; cx0 = col; cy0 = y0; cx1 = xr; cy1 = y1; }
              area2 = (y1 - y0) * (col - xl);
              if (area2 > maxArea) { maxArea = area2; cx0 = xl; cy0 = y0; cx1 = col; cy1 = y1; }
           }

           ws[0].forceClose();
           if (maxArea <= 0) return null;
           return { x0: cx0, y0: cy0, x1: cx1, y1: cy1 };
        }

        function __colBottom(image, memo, x, H) {
           if (memo[x] != undefined) return memo[x];
           var y = H - 1;
           while (y >= 0 && image.sample(x, y) > __AUTOCROP_TOLERANCE) y--;
           memo[x] = y; return y;
        }
        function __colTop(image, memo, x, H) {
           if (memo[x] != undefined) return memo[x];
           var y = 0;
           while (y < H && image.sample(x, y) > __AUTOCROP_TOLERANCE) y++;
           memo[x] = y; return y;
        }
        function __rowRight(image, memo, y, W) {
           if (memo[y] != undefined) return memo[y];
           var x = W - 1;
           while (x >= 0 && image.sample(x, y) > __AUTOCROP_TOLERANCE) x--;
           memo[y] = x; return x;
        }
        function __rowLeft(image, memo, y, W) {
           if (memo[y] != undefined) return memo[y];
           var x = 0;
           while (x < W && image.sample(x, y) > __AUTOCROP_TOLERANCE) x++;
           memo[y] = x; return x;
        }

        function __cropOne(filter, inPath, outPath, x0, y0, x1, y1) {
           try {
              var ws = ImageWindow.open(inPath);
              if (!ws || ws.length == 0)
                 return { filter: filter, input: inPath, output: null, ok: false,
                          error: "could not open the master" };
              var w = ws[0];
              // WBPP calls beginProcess() with NO argument (BPP-operations.js); the default is
              // UndoFlag.DefaultMode. The legacy runtime's UndoFlag_NoSwapFile needed a pjsr
              // header and without it was undefined -- measured: ReferenceError, caught per master.
              w.mainView.beginProcess();
              w.mainView.image.cropTo(new Rect(x0, y0, x1, y1));
              w.mainView.endProcess();
              w.saveAs(outPath, false, false, false, false, "no-compress-data");
              w.forceClose();
              var ok = File.exists(outPath);
              return { filter: filter, input: inPath, output: ok ? outPath : null, ok: ok,
                       error: ok ? null : "the crop produced no file" };
           } catch (e) {
              return { filter: filter, input: inPath, output: null, ok: false, error: "" + e };
           }
        }
        """.trimIndent() + "\n"

    private fun resultWriterFunction(key: String, extra: String?): String = buildString {
        append(stemFunction)
        append("\n")
        append("function __writeResult(finishedAt) {\n")
        append("   var f = new File;\n")
        append("   f.createForWriting(__resultPath);\n")
        append("   f.outText(JSON.stringify({ version: 1, startedAt: __startedAt, ")
        append("finishedAt: finishedAt, referenceFrame: __reference, ")
        append(key).append(": __").append(key).append(", error: __error")
        if (extra != null) append(", ").append(extra)
        append(" }, null, 2));\n")
        append("   f.close();\n")
        append("}\n")
    }
}
