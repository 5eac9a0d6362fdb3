package com.taldarix.nightfront.processing

import com.taldarix.nightfront.processing.PjsrLiterals.commentText
import com.taldarix.nightfront.processing.PjsrLiterals.noteLiteral
import com.taldarix.nightfront.processing.PjsrLiterals.pathLiteral
import com.taldarix.nightfront.processing.PjsrLiterals.stringLiteral

/**
 * Writes the PJSR scripts NightFront runs, one per stacking stage. They all follow the same
 * contract:
 *
 *  - `__resultPath` says where the script writes its JSON result;
 *  - the result is written once before the work starts and again when it ends;
 *  - the work runs inside `try/catch/finally`, so an error comes back as data in the result
 *    instead of stopping the script.
 */
object ScriptGenerator {

    /** Registers every frame of [request] against its reference frame with StarAlignment. */
    fun registrationScript(
        request: RegistrationRequest,
        generated: String,
        version: String,
    ): String = buildString {
        appendLine("// NightFront ${commentText(version)} - registration script generated ${commentText(generated)}.")
        appendLine("// Do not edit - NightFront regenerates this file on every stacking run.")
        appendLine()
        appendLine("var __resultPath = ${pathLiteral(request.resultPath)};")
        appendLine("var __reference = ${pathLiteral(request.referencePath)};")
        appendLine("var __startedAt = new Date().toISOString();")
        appendLine("var __frames = [];")
        appendLine("var __error = null;")
        appendLine("var __notes = [];")
        if (request.settings.framing.pjsrName == null) {
            appendLine("__notes.push(${noteLiteral("PixInsight has no \"${request.settings.framing.label}\" registration framing; the reference frame's own field was used instead.")});")
        }
        appendLine()
        append(frameWriterPrelude("frames", extra = "notes: __notes"))
        appendLine()
        appendLine("__writeResult(null);")
        appendLine()
        appendLine("try {")
        appendLine("   var F = [];")
        for (frame in request.framePaths) {
            appendLine("   F.push(${pathLiteral(frame)});")
        }
        appendLine("   var P = new StarAlignment;")
        appendLine("   P.referenceImage = __reference;")
        appendLine("   P.referenceIsFile = true;")
        appendLine("   P.mode = StarAlignment.prototype.${request.settings.framing.pjsrName ?: "RegisterMatch"};")
        appendLine("   var T = [];")
        appendLine("   for (var i = 0; i < F.length; ++i) T.push([ true, true, F[i] ]);")
        appendLine("   P.targets = T;")
        appendLine("   P.generateDrizzleData = ${request.generateDrizzleData};")
        appendLine("   P.generateMasks = false;")
        appendLine("   P.generateDistortionMaps = false;")
        appendLine("   P.rbfType = StarAlignment.prototype.${request.settings.rbfType.pjsrName};")
        appendLine("   P.useTriangles = ${request.settings.triangulation.useTriangles};")
        if (!request.settings.triangulation.useTriangles) {
            appendLine("   P.polygonSides = ${request.settings.polygonSides};")
        }
        appendLine("   P.pixelInterpolation = StarAlignment.prototype.${request.settings.pixelInterpolation.pjsrName ?: "Auto"};")
        appendLine("   P.rigidTransformations = ${request.settings.rigidTransformations};")
        appendLine("   P.distortionCorrection = ${request.settings.distortionCorrection};")
        appendLine("   P.outputDirectory = ${pathLiteral(request.outputDirectory)};")
        appendLine("   P.outputExtension = \".xisf\";")
        appendLine("   P.outputPostfix = \"_r\";")
        appendLine("   P.overwriteExistingFiles = true;")
        appendLine("   P.onError = StarAlignment.prototype.Continue;")
        appendLine("   P.noGUIMessages = true;")
        appendLine("   P.executeGlobal();")
        appendLine()
        // Pair each input frame with its registered output by file stem; a frame without a
        // matching row in P.outputData did not register.
        appendLine("   var byStem = {};")
        appendLine("   if (P.outputData) {")
        appendLine("      for (var k = 0; k < P.outputData.length; ++k) {")
        appendLine("         var row = P.outputData[k];")
        appendLine("         var op = row[0];")
        appendLine("         if (!op) continue;")
        appendLine("         byStem[__stem(String(op))] = {")
        appendLine("            output: String(op),")
        appendLine("            totalPairMatches: row[2],")
        appendLine("            quality: row[6],")
        appendLine("            rmsError: row[7]")
        appendLine("         };")
        appendLine("      }")
        appendLine("   }")
        appendLine("   for (var j = 0; j < F.length; ++j) {")
        appendLine("      var hit = byStem[__stem(F[j]) + \"_r\"];")
        appendLine("      if (hit) {")
        // totalPairMatches is reported as a whole number.
        appendLine("         __frames.push({ input: F[j], output: hit.output, ok: true,")
        appendLine("            totalPairMatches: Math.round(hit.totalPairMatches),")
        appendLine("            rmsError: hit.rmsError, quality: hit.quality, error: null });")
        appendLine("      } else {")
        appendLine("         __frames.push({ input: F[j], output: null, ok: false,")
        appendLine("            totalPairMatches: null, rmsError: null, quality: null,")
        appendLine("            error: \"StarAlignment produced no registered output for this frame\" });")
        appendLine("      }")
        appendLine("   }")
        appendLine("} catch (e) {")
        appendLine("   __error = \"\" + e;")
        appendLine("} finally {")
        appendLine("   __writeResult(new Date().toISOString());")
        appendLine("}")
    }

    /**
     * Runs LocalNormalization over the registered frames against the reference.
     *
     * PSF mode is Auto with a 24576-star cap. The scale is the configured one (1024px when
     * unset), lowered to min(width, height) / 2 of the reference when that is smaller; the
     * value used is reported in the result as `scaleUsed`.
     */
    fun normalizationScript(
        request: NormalizationRequest,
        generated: String,
        version: String,
    ): String = buildString {
        appendLine("// NightFront ${commentText(version)} - local normalization script generated ${commentText(generated)}.")
        appendLine("// Do not edit - NightFront regenerates this file on every stacking run.")
        appendLine()
        appendLine("var __resultPath = ${pathLiteral(request.resultPath)};")
        appendLine("var __reference = ${pathLiteral(request.referencePath)};")
        appendLine("var __startedAt = new Date().toISOString();")
        appendLine("var __frames = [];")
        appendLine("var __error = null;")
        appendLine("var __scaleUsed = null;")
        appendLine()
        append(frameWriterPrelude("frames", extra = "scaleUsed: __scaleUsed"))
        appendLine()
        appendLine("__writeResult(null);")
        appendLine()
        appendLine("try {")
        appendLine("   var F = [];")
        for (frame in request.framePaths) {
            appendLine("   F.push(${pathLiteral(frame)});")
        }
        appendLine()
        // The reference's dimensions bound the normalization scale.
        appendLine("   var __w = 0, __h = 0;")
        appendLine("   var __rw = ImageWindow.open(__reference);")
        appendLine("   if (__rw && __rw.length > 0) {")
        appendLine("      __w = __rw[0].mainView.image.width;")
        appendLine("      __h = __rw[0].mainView.image.height;")
        appendLine("      __rw[0].forceClose();")
        appendLine("   }")
        appendLine("   var __limit = Math.floor(Math.min(__w, __h) / 2);")
        val scaleLimit = request.settings.scaleLimit ?: 1024
        appendLine("   __scaleUsed = (__limit > 0 && __limit < $scaleLimit) ? __limit : $scaleLimit;")
        appendLine()
        appendLine("   var P = new LocalNormalization;")
        appendLine("   P.referencePathOrViewId = __reference;")
        appendLine("   P.referenceIsView = false;")
        appendLine("   P.scale = __scaleUsed;")
        appendLine("   var T = [];")
        appendLine("   for (var i = 0; i < F.length; ++i) T.push([ true, F[i] ]);")
        appendLine("   P.targetItems = T;")
        appendLine("   P.scaleEvaluationMethod = LocalNormalization.prototype.ScaleEvaluationMethod_PSFSignal;")
        appendLine("   P.psfType = LocalNormalization.prototype.PSFType_Auto;")
        appendLine("   P.psfMaxStars = 24576;")
        appendLine("   P.generateNormalizationData = true;")
        // Only the normalization data files are wanted, not normalized images.
        appendLine("   P.generateNormalizedImages = LocalNormalization.prototype.GenerateNormalizedImages_ViewExecutionOnly;")
        appendLine("   P.generateInvalidData = false;")
        appendLine("   P.outputDirectory = ${pathLiteral(request.outputDirectory)};")
        appendLine("   P.overwriteExistingFiles = true;")
        appendLine("   P.onError = LocalNormalization.prototype.OnError_Continue;")
        appendLine("   P.noGUIMessages = true;")
        appendLine("   var __ok = P.executeGlobal();")
        appendLine("   if (!__ok) __error = \"LocalNormalization.executeGlobal() reported failure\";")
        appendLine()
        // outputData holds the .xnml paths; validity is column 5.
        appendLine("   var byStem = {};")
        appendLine("   if (P.outputData) {")
        appendLine("      for (var k = 0; k < P.outputData.length; ++k) {")
        appendLine("         var row = P.outputData[k];")
        appendLine("         var xnml = row[0];")
        appendLine("         if (!xnml) continue;")
        appendLine("         byStem[__stem(String(xnml))] = { xnml: String(xnml), valid: row[5] };")
        appendLine("      }")
        appendLine("   }")
        appendLine("   for (var j = 0; j < F.length; ++j) {")
        appendLine("      var hit = byStem[__stem(F[j])];")
        appendLine("      if (hit && hit.valid) {")
        appendLine("         __frames.push({ input: F[j], normalizationData: hit.xnml, ok: true, error: null });")
        appendLine("      } else if (hit) {")
        appendLine("         __frames.push({ input: F[j], normalizationData: hit.xnml, ok: false,")
        appendLine("            error: \"LocalNormalization reported this frame invalid\" });")
        appendLine("      } else {")
        appendLine("         __frames.push({ input: F[j], normalizationData: null, ok: false,")
        appendLine("            error: \"LocalNormalization produced no normalization data for this frame\" });")
        appendLine("      }")
        appendLine("   }")
        appendLine("} catch (e) {")
        appendLine("   __error = \"\" + e;")
        appendLine("} finally {")
        appendLine("   __writeResult(new Date().toISOString());")
        appendLine("}")
    }

    /** Integrates one filter's frames with ImageIntegration. */
    fun integrationScript(
        request: IntegrationRequest,
        generated: String,
        version: String,
    ): String = buildString {
        val frameCount = request.frames.size
        val hasNormalizationData = request.frames.any { it.normalizationData != null }
        val hasDrizzleData = request.frames.any { it.drizzleData != null }
        val rejection = request.settings.resolveRejection(frameCount)
        // A weighting mode that needs local normalization data falls back to PSF signal
        // unless every frame carries that data.
        val allHaveNormalizationData = request.frames.isNotEmpty() &&
            request.frames.all { it.normalizationData != null }
        val requestedWeighting = request.settings.weighting.effectiveFor(drizzleOperational = false)
        val weighting = requestedWeighting
            .let {
                if (it.needsLocalNormalizationData && !allHaveNormalizationData) WeightMode.PSF_SIGNAL else it
            }
        appendLine("// NightFront ${commentText(version)} - integration script generated ${commentText(generated)}.")
        appendLine("// Do not edit - NightFront regenerates this file on every stacking run.")
        appendLine()
        appendLine("var __resultPath = ${pathLiteral(request.resultPath)};")
        appendLine("var __filter = ${stringLiteral(request.filter)};")
        appendLine("var __output = ${pathLiteral(request.output)};")
        appendLine("var __startedAt = new Date().toISOString();")
        appendLine("var __ok = false;")
        appendLine("var __frameCount = null;")
        appendLine("var __rejectionMap = null;")
        appendLine("var __error = null;")
        appendLine("var __notes = [];")
        if (request.settings.rejectionMode.name == "AUTO") {
            appendLine("__notes.push(${noteLiteral("Rejection resolved automatically to ${rejection.label} for ${frameCount} frames.")});")
        }
        if (weighting != requestedWeighting) {
            // Tell apart no frame carrying normalization data from only some of them.
            val carrying = request.frames.count { it.normalizationData != null }
            val state = when {
                carrying == 0 -> "no frame here carries any"
                else -> "only $carrying of $frameCount frames carry it"
            }
            appendLine(
                "__notes.push(" +
                    noteLiteral(
                        "${requestedWeighting.label} needs local normalization data for every " +
                            "frame and $state - weighted by ${weighting.label} instead.",
                    ) + ");",
            )
        }
        appendLine()
        appendLine("function __writeResult(finishedAt) {")
        appendLine("   var f = new File;")
        appendLine("   f.createForWriting(__resultPath);")
        appendLine("   f.outText(JSON.stringify({ version: 1, startedAt: __startedAt, finishedAt: finishedAt, filter: __filter, output: __ok ? __output : null, ok: __ok, frameCount: __frameCount, rejectionMap: __rejectionMap, error: __error, notes: __notes }, null, 2));")
        appendLine("   f.close();")
        appendLine("}")
        appendLine()
        appendLine("__writeResult(null);")
        appendLine()
        appendLine("try {")
        appendLine("   var II = new ImageIntegration;")
        appendLine("   var R = [];")
        for (frame in request.frames) {
            appendLine(
                "   R.push([ true, ${pathLiteral(frame.path)}, ${frame.drizzleData?.let { pathLiteral(it) } ?: "\"\""}, " +
                    "${frame.normalizationData?.let { pathLiteral(it) } ?: "\"\""} ]);",
            )
        }
        appendLine("   II.images = R;")
        appendLine("   II.weightMode = ImageIntegration.prototype.${weighting.pjsrName ?: "DontCare"};")
        appendLine("   II.rejection = ImageIntegration.prototype.${rejection.pjsrName ?: "NoRejection"};")
        appendLine("   II.pcClipLow = ${request.settings.pcClipLow};")
        appendLine("   II.pcClipHigh = ${request.settings.pcClipHigh};")
        appendLine("   II.sigmaLow = ${request.settings.sigmaLow};")
        appendLine("   II.sigmaHigh = ${request.settings.sigmaHigh};")
        appendLine("   II.winsorizationCutoff = ${request.settings.winsorizationCutoff};")
        appendLine("   II.linearFitLow = ${request.settings.linearFitLow};")
        appendLine("   II.linearFitHigh = ${request.settings.linearFitHigh};")
        appendLine("   II.esdOutliersFraction = ${request.settings.esdOutliersFraction};")
        appendLine("   II.esdAlpha = ${request.settings.esdAlpha};")
        appendLine("   II.esdLowRelaxation = ${request.settings.esdLowRelaxation};")
        appendLine("   II.largeScaleClipLow = ${request.settings.largeScaleClipLow};")
        appendLine("   II.largeScaleClipLowProtectedLayers = ${request.settings.largeScaleClipLowProtectedLayers};")
        appendLine("   II.largeScaleClipLowGrowth = ${request.settings.largeScaleClipLowGrowth};")
        appendLine("   II.largeScaleClipHigh = ${request.settings.largeScaleClipHigh};")
        appendLine("   II.largeScaleClipHighProtectedLayers = ${request.settings.largeScaleClipHighProtectedLayers};")
        appendLine("   II.largeScaleClipHighGrowth = ${request.settings.largeScaleClipHighGrowth};")
        if (hasNormalizationData) {
            appendLine("   II.normalization = ImageIntegration.prototype.LocalNormalization;")
            appendLine("   II.rejectionNormalization = ImageIntegration.prototype.LocalRejectionNormalization;")
        } else {
            appendLine("   II.normalization = ImageIntegration.prototype.AdditiveWithScaling;")
            appendLine("   II.rejectionNormalization = ImageIntegration.prototype.Scale;")
        }
        appendLine("   II.subtractPedestals = false;")
        appendLine("   II.generateDrizzleData = $hasDrizzleData;")
        appendLine("   II.generateRejectionMaps = ${request.rejectionMapPath != null};")
        appendLine("   II.generateIntegratedImage = true;")
        appendLine("   II.evaluateSNR = true;")
        appendLine("   II.showImages = false;")
        appendLine("   II.noGUIMessages = true;")
        appendLine("   II.closePreviousImages = false;")
        appendLine("   var __rv = II.executeGlobal();")
        appendLine()
        appendLine("   if (II.integrationImageId) {")
        appendLine("      var W = ImageWindow.windowById(II.integrationImageId);")
        appendLine("      __frameCount = II.numberOfImages;")
        appendLine("      W.saveAs(__output, false, false, false, false);")
        appendLine("      W.forceClose();")
        appendLine("      __ok = File.exists(__output);")
        appendLine("      if (!__ok) __error = \"ImageIntegration produced an image but saving it left no file\";")
        appendLine("   } else {")
        appendLine("      __error = __rv ? \"ImageIntegration produced no integrated image\" : " +
            "\"ImageIntegration.executeGlobal() refused the job and returned false, reporting " +
            "nothing - the usual cause is a weighting or normalization mode the input frames " +
            "cannot support\";")
        appendLine("   }")
        if (request.rejectionMapPath != null) {
            // Only the low rejection map is kept; the other maps are closed unsaved.
            appendLine("   if (II.lowRejectionMapImageId) {")
            appendLine("      var LM = ImageWindow.windowById(II.lowRejectionMapImageId);")
            appendLine("      LM.saveAs(${pathLiteral(request.rejectionMapPath)}, false, false, false, false);")
            appendLine("      LM.forceClose();")
            appendLine("      __rejectionMap = ${pathLiteral(request.rejectionMapPath)};")
            appendLine("   }")
            appendLine("   if (II.highRejectionMapImageId) ImageWindow.windowById(II.highRejectionMapImageId).forceClose();")
            appendLine("   if (II.slopeMapImageId) ImageWindow.windowById(II.slopeMapImageId).forceClose();")
        }
        appendLine("} catch (e) {")
        appendLine("   __error = \"\" + e;")
        appendLine("} finally {")
        appendLine("   __writeResult(new Date().toISOString());")
        appendLine("}")
    }

    /** Stacks one filter's drizzle data with DrizzleIntegration. */
    fun drizzleScript(
        run: DrizzleIntegrationRun,
        generated: String,
        version: String,
    ): String = buildString {
        val settings = run.settings
        val kernel = settings.drizzleKernel
        appendLine("// NightFront ${commentText(version)} - drizzle integration script generated ${commentText(generated)}.")
        appendLine("// Do not edit - NightFront regenerates this file on every stacking run.")
        appendLine()
        appendLine("var __resultPath = ${pathLiteral(run.resultPath)};")
        appendLine("var __filter = ${stringLiteral(run.filter)};")
        appendLine("var __output = ${pathLiteral(run.outputPath)};")
        appendLine("var __startedAt = new Date().toISOString();")
        appendLine("var __ok = false;")
        appendLine("var __frameCount = null;")
        appendLine("var __rejectionMap = null;")
        appendLine("var __error = null;")
        appendLine("var __notes = [];")
        if (kernel.pjsrName == null) {
            appendLine("__notes.push(${noteLiteral("PixInsight has no \"${kernel.label}\" drizzle kernel; Square was used instead.")});")
        }
        appendLine()
        appendLine("function __writeResult(finishedAt) {")
        appendLine("   var f = new File;")
        appendLine("   f.createForWriting(__resultPath);")
        appendLine("   f.outText(JSON.stringify({ version: 1, startedAt: __startedAt, finishedAt: finishedAt, filter: __filter, output: __ok ? __output : null, ok: __ok, frameCount: __frameCount, rejectionMap: __rejectionMap, error: __error, notes: __notes }, null, 2));")
        appendLine("   f.close();")
        appendLine("}")
        appendLine()
        appendLine("__writeResult(null);")
        appendLine()
        appendLine("try {")
        appendLine("   var DZ = new DrizzleIntegration;")
        appendLine("   var R = [];")
        run.drizzleData.forEachIndexed { index, drizzle ->
            val normalization = run.normalizationData.getOrNull(index)
            appendLine(
                "   R.push([ true, ${pathLiteral(drizzle)}, " +
                    "${normalization?.let { pathLiteral(it) } ?: "\"\""} ]);",
            )
        }
        appendLine("   DZ.inputData = R;")
        appendLine("   DZ.scale = ${settings.scale};")
        appendLine("   DZ.dropShrink = ${settings.dropShrink};")
        appendLine("   DZ.useLUT = ${settings.useLut};")
        appendLine("   DZ.kernelFunction = DrizzleIntegration.prototype.${kernel.pjsrName ?: "Kernel_Square"};")
        // Local normalization is enabled whenever any normalization data file is given.
        appendLine("   DZ.enableLocalNormalization = ${run.normalizationData.isNotEmpty()};")
        if (run.cfaPattern != null) {
            appendLine("   DZ.enableCFA = true;")
            appendLine("   DZ.cfaPattern = ${stringLiteral(run.cfaPattern)};")
        } else {
            appendLine("   DZ.enableCFA = false;")
        }
        appendLine("   DZ.showImages = false;")
        appendLine("   DZ.noGUIMessages = true;")
        appendLine("   DZ.closePreviousImages = false;")
        appendLine("   var __rv = DZ.executeGlobal();")
        appendLine()
        appendLine("   if (DZ.integrationImageId) {")
        appendLine("      var W = ImageWindow.windowById(DZ.integrationImageId);")
        appendLine("      W.saveAs(__output, false, false, false, false);")
        appendLine("      W.forceClose();")
        appendLine("      __ok = File.exists(__output);")
        appendLine("      if (!__ok) __error = \"DrizzleIntegration produced an image but saving it left no file\";")
        appendLine("   } else {")
        appendLine("      __error = __rv ? \"DrizzleIntegration produced no integrated image\" : " +
            "\"DrizzleIntegration.executeGlobal() refused the job and returned false, " +
            "reporting nothing - the usual cause is a weighting or normalization mode the " +
            "input frames cannot support\";")
        appendLine("   }")
        appendLine("   if (DZ.weightImageId) ImageWindow.windowById(DZ.weightImageId).forceClose();")
        appendLine("} catch (e) {")
        appendLine("   __error = \"\" + e;")
        appendLine("} finally {")
        appendLine("   __writeResult(new Date().toISOString());")
        appendLine("}")
    }

    /**
     * Autocrop + crop of the finished masters.
     *
     * The region is found from each filter's rejection map, intersected across filters, and
     * applied to every master and every drizzled master (scaled by the drizzle scale) so all
     * outputs stay aligned.
     */
    fun autocropScript(
        request: AutocropRequest,
        generated: String,
        version: String,
    ): String = buildString {
        appendLine("// NightFront ${commentText(version)} - autocrop script generated ${commentText(generated)}.")
        appendLine("// Do not edit - NightFront regenerates this file on every stacking run.")
        appendLine("// The crop-region algorithm is a transcription of WBPP BPP-processing.js getAutocropRegion.")
        appendLine()
        appendLine("var __resultPath = ${pathLiteral(request.resultPath)};")
        appendLine("var __startedAt = new Date().toISOString();")
        appendLine("var __masters = [];")
        appendLine("var __cropRegion = null;")
        appendLine("var __error = null;")
        appendLine("var __notes = [];")
        appendLine()
        appendLine("function __writeResult(finishedAt) {")
        appendLine("   var f = new File;")
        appendLine("   f.createForWriting(__resultPath);")
        appendLine("   f.outText(JSON.stringify({ version: 1, startedAt: __startedAt, finishedAt: finishedAt, cropRegion: __cropRegion, masters: __masters, error: __error, notes: __notes }, null, 2));")
        appendLine("   f.close();")
        appendLine("}")
        appendLine()
        // __autocropRegion returns {x0,y0,x1,y1} for a rejection map file, or null.
        append(autocropLibrarySource())
        appendLine()
        appendLine("__writeResult(null);")
        appendLine()
        appendLine("try {")
        appendLine("   var T = [];")
        for (m in request.masters) {
            appendLine(
                "   T.push({ filter: ${stringLiteral(m.filter)}, master: ${pathLiteral(m.master)}, " +
                    "map: ${pathLiteral(m.map)}, out: ${pathLiteral(m.output)}, " +
                    "dz: ${m.drizzlePath?.let { pathLiteral(it) } ?: "null"}, " +
                    "dzOut: ${m.drizzleOutput?.let { pathLiteral(it) } ?: "null"} });",
            )
        }
        appendLine()
        // Intersect (max of lefts, max of tops, min of rights, min of bottoms) across filters.
        appendLine("   var ix0 = -1, iy0 = -1, ix1 = 1000000, iy1 = 1000000;")
        appendLine("   var found = 0;")
        appendLine("   for (var i = 0; i < T.length; ++i) {")
        appendLine("      var r = __autocropRegion(T[i].map);")
        appendLine("      if (!r) {")
        appendLine("         __notes.push(\"No crop region could be computed from the rejection map for \" + T[i].filter + \".\");")
        appendLine("         continue;")
        appendLine("      }")
        appendLine("      if (r.x0 > ix0) ix0 = r.x0;")
        appendLine("      if (r.y0 > iy0) iy0 = r.y0;")
        appendLine("      if (r.x1 < ix1) ix1 = r.x1;")
        appendLine("      if (r.y1 < iy1) iy1 = r.y1;")
        appendLine("      found++;")
        appendLine("   }")
        appendLine()
        appendLine("   if (found == 0 || ix1 <= ix0 || iy1 <= iy0) {")
        appendLine("      __error = \"the common crop region is empty; the masters were left uncropped\";")
        appendLine("   } else {")
        appendLine("      __cropRegion = ix0 + \",\" + iy0 + \",\" + ix1 + \",\" + iy1;")
        appendLine("      var scale = ${request.scale};")
        appendLine("      for (var j = 0; j < T.length; ++j) {")
        appendLine("         var t = T[j];")
        appendLine("         __masters.push(__cropOne(t.filter, t.master, t.out, ix0, iy0, ix1, iy1));")
        appendLine("         if (t.dz && t.dzOut) {")
        // Drizzled masters get the region multiplied by the drizzle scale.
        appendLine("            __masters.push(__cropOne(t.filter, t.dz, t.dzOut,")
        appendLine("               Math.round(ix0 * scale), Math.round(iy0 * scale),")
        appendLine("               Math.round(ix1 * scale), Math.round(iy1 * scale)));")
        appendLine("         }")
        appendLine("      }")
        appendLine("   }")
        appendLine("} catch (e) {")
        appendLine("   __error = \"\" + e;")
        appendLine("} finally {")
        appendLine("   __writeResult(new Date().toISOString());")
        appendLine("}")
    }

    /**
     * The crop-region search and the per-master crop helper used by [autocropScript].
     */
    private fun autocropLibrarySource(): String = """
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
              // WBPP calls beginProcess() with NO argument (BPP-operations.js). Passing
              // UndoFlag_NoSwapFile needs #include <pjsr/UndoFlag.jsh>, and without it the
              // constant is simply undefined -- measured: ReferenceError, caught per master.
              w.mainView.beginProcess();
              w.mainView.image.cropTo(new Rect(x0, y0, x1, y1));
              w.mainView.endProcess();
              w.saveAs(outPath, false, false, false, false);
              w.forceClose();
              var ok = File.exists(outPath);
              return { filter: filter, input: inPath, output: ok ? outPath : null, ok: ok,
                       error: ok ? null : "the crop produced no file" };
           } catch (e) {
              return { filter: filter, input: inPath, output: null, ok: false, error: "" + e };
           }
        }
    """.trimIndent() + "\n"

    /**
     * The per-frame helpers shared by the registration and normalization scripts: the
     * `__stem` file-name matcher and the result writer reading the script's `__[key]` array.
     */
    private fun frameWriterPrelude(key: String, extra: String?): String = buildString {
        // Strip directory and extension, lowercased so the match ignores case.
        appendLine("function __stem(p) {")
        appendLine("   var s = String(p).split(\"\\\\\").join(\"/\");")
        appendLine("   var slash = s.lastIndexOf(\"/\");")
        appendLine("   if (slash >= 0) s = s.substring(slash + 1);")
        appendLine("   var dot = s.lastIndexOf(\".\");")
        appendLine("   if (dot > 0) s = s.substring(0, dot);")
        appendLine("   return s.toLowerCase();")
        appendLine("}")
        appendLine()
        appendLine("function __writeResult(finishedAt) {")
        appendLine("   var f = new File;")
        appendLine("   f.createForWriting(__resultPath);")
        append("   f.outText(JSON.stringify({ version: 1, startedAt: __startedAt, ")
        append("finishedAt: finishedAt, referenceFrame: __reference, ")
        append("$key: __$key, error: __error")
        if (extra != null) append(", $extra")
        appendLine(" }, null, 2));")
        appendLine("   f.close();")
        appendLine("}")
    }
}
