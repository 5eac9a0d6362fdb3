/*
 * Shows the transits section: a table with one row per transit's FITS-set plan, a button bar of
 * workflow steps under each row, and an optional light-curve panel, plus the dialog that confirms
 * a FITS conversion. Data comes from the BlinkReviewer state: its transitPlans feed the header and
 * the rows. Each row builds a TransitWork from the plan, its frame match, the photometry result
 * and the curve flags. That TransitWork's nextStep chooses which step button is filled, and its
 * flags enable the buttons. The curve panel and the comparison and report messages read
 * TransitController maps keyed by the transit folder, and every click calls back into the state or
 * its curves controller.
 */
package com.taldarix.nightfront.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.taldarix.nightfront.processing.ImageGrouping
import com.taldarix.nightfront.processing.TransitCurves
import com.taldarix.nightfront.ui.BlinkReviewer
import com.taldarix.nightfront.ui.FitsSetDescriber
import com.taldarix.nightfront.ui.NextStepAdvisor
import com.taldarix.nightfront.ui.ObservingStep
import com.taldarix.nightfront.ui.PhotometryMessages
import com.taldarix.nightfront.ui.ReportText
import com.taldarix.nightfront.ui.TransitController
import com.taldarix.nightfront.ui.TransitWork
import com.taldarix.nightfront.ui.components.ColumnHeader
import com.taldarix.nightfront.ui.components.HoverTip
import com.taldarix.nightfront.ui.components.TransitCurveChart

// Column weights shared by the header row and the plan rows.
private val CellWeightA = 1.3f
/**
 * The weights are relative within each Row, and the seven of them sum to 8.5. After the 8.dp gaps,
 * for example, the Flats column gets 1.6/8.5 of the width, about 19%. The header and the plan rows
 * must use the same weights in the same order, or their columns drift apart.
 */
private val CellWeightB = 0.8f
private val CellWeightC = 0.8f
private val CellWeightD = 1.6f
private val CellWeightE = 1.3f
private val CellWeightF = 1.2f
private val CellWeightG = 1.5f

/**
 * Top-down order: first the scan issues and the error, if there are any. Then comes either an
 * empty-state message or the table, followed by per-plan notes and general hints.
 */
@Composable
fun TransitsSection(state: BlinkReviewer) {
    // The plans are read once, so the rows, the notes and the photometry lines all iterate over
    // the same list in the same order.
    val plans = state.transitPlans
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        if (state.transitScanIssues.isNotEmpty()) {
            Text(
                text = FitsSetDescriber.issuesLine(state.transitScanIssues),
                color = MaterialTheme.colorScheme.secondary,
                fontFamily = FontFamily.Monospace,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // The property is copied to a local so the null check can narrow it to a non-null String
        // for Text.
        val note = state.transitError
        if (note != null) Text(note, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        // With no plans, the message depends on whether a scan is running: a reading notice during
        // the scan, otherwise a hint about where Import puts the lights.
        if (plans.isEmpty()) {
            Text(
                text =
                    if (state.isScanningTransits)
                        "Reading the transit folders\u2026"
                    else
                        "No transit folders yet. Import puts a transit's lights in Transits\\<planet> <night>\\.",
                color = MaterialTheme.colorScheme.secondary,
                style = MaterialTheme.typography.bodySmall,
            )
        } else {
            TransitsHeaderRow()
            HorizontalDivider()
            plans.forEach { plan -> TransitPlanRow(state, plan) }
            // The notes come after all the rows, in plan order; mapNotNull skips every plan whose
            // planNote is null.
            plans.mapNotNull { FitsSetDescriber.planNote(it) }.forEach { line ->
                Text(line, color = MaterialTheme.colorScheme.tertiary, style = MaterialTheme.typography.bodySmall)
            }
            // A plan yields a line only when it has a frame match and photometryLine gives text
            // for it; otherwise it contributes nothing.
            plans.mapNotNull { plan ->
                state.frameMatch(plan)?.let { PhotometryMessages.photometryLine(it) }
            }.forEach { msg ->
                Text(msg, color = MaterialTheme.colorScheme.tertiary, style = MaterialTheme.typography.bodySmall)
            }
            // This line is about the reviewer's current frame match, not about one plan, so it is
            // shown once below the per-plan lines.
            PhotometryMessages.calibrationLine(state.currentFrameMatch)?.let { msg ->
                Text(msg, color = MaterialTheme.colorScheme.secondary, style = MaterialTheme.typography.bodySmall)
            }
            Text(
                text =
                    "HOPS identifiers: the planet (e.g. HAT-P-61b), bias, dark, flat \u00b7 " +
                        "AstroImageJ patterns: HAT-P-61b-*.fits, bias-*.fits, dark-*.fits, flat-*.fits",
                color = MaterialTheme.colorScheme.secondary,
                style = MaterialTheme.typography.bodySmall,
            )
            // While a rescan runs over existing plans, the table stays visible and this notice is
            // added at the bottom instead of replacing it.
            if (state.isScanningTransits) {
                Text(
                    "Reading the transit folders\u2026",
                    color = MaterialTheme.colorScheme.secondary,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

/**
 * The header labels carry hover tips that explain each column. Their weights pair one-for-one with
 * the cells in TransitPlanRow.
 */
@Composable
private fun TransitsHeaderRow() {
    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        ColumnHeader("Transit", "The planet, the lights' filter and rotator angle", Modifier.weight(CellWeightA))
        ColumnHeader("Night", "The observing night the transit window began on", Modifier.weight(CellWeightB))
        ColumnHeader("Lights", "Light frames in the transit folder \u00d7 their exposure", Modifier.weight(CellWeightC))
        ColumnHeader("Flats", "Raw flats matching the lights, copied into the transit folder; the originals stay where they are", Modifier.weight(CellWeightD))
        ColumnHeader("Darks", "Raw darks in Transits\\ or the library's Archive\\ at the lights' exposure, temperature and gain", Modifier.weight(CellWeightE))
        ColumnHeader("Biases", "Raw biases in Transits\\ or the library's Archive\\ at the lights' temperature and gain", Modifier.weight(CellWeightF))
        ColumnHeader("FITS set", "What the transit's fits\\ folder holds of the full set", Modifier.weight(CellWeightG))
    }
}

/**
 * Draws in this order: the cell row, the step buttons, the advice and notes, the comparison
 * message, the curve panel if shown, and a closing divider. Readiness colours differ by column.
 * Flats turn tertiary only when empty. Darks and biases turn primary only when some are present
 * and none are missing; for example, 5 darks with 1 missing stays tertiary. The FITS set turns
 * primary only in state COMPLETE.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun TransitPlanRow(state: BlinkReviewer, plan: ImageGrouping.FitsSet) {
    val readyColor = MaterialTheme.colorScheme.primary
    val pendingColor = MaterialTheme.colorScheme.tertiary
    Row(
        Modifier.fillMaxWidth().padding(top = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        TwoLineCell(plan.transit.planet, FitsSetDescriber.transitDetail(plan), Modifier.weight(CellWeightA), bold = true)
        TwoLineCell(plan.transit.night.toString(), null, Modifier.weight(CellWeightB))
        TwoLineCell(FitsSetDescriber.lightsCell(plan), null, Modifier.weight(CellWeightC))
        // Each describer cell returns a main text and a detail line, which are unpacked into the
        // two lines of the cell.
        val (flats, flatsDetail) = FitsSetDescriber.flatsCell(plan)
        TwoLineCell(
            flats,
            flatsDetail,
            Modifier.weight(CellWeightD),
            color = if (plan.flats.isEmpty()) pendingColor else Color.Unspecified,
        )
        val (darks, darksDetail) = FitsSetDescriber.darksCell(plan)
        TwoLineCell(
            darks,
            darksDetail,
            Modifier.weight(CellWeightE),
            color = if (plan.darks.isNotEmpty() && plan.missingDarks.isEmpty()) readyColor else pendingColor,
        )
        val (biases, biasesDetail) = FitsSetDescriber.biasesCell(plan)
        TwoLineCell(
            biases,
            biasesDetail,
            Modifier.weight(CellWeightF),
            color = if (plan.biases.isNotEmpty() && plan.missingBiases.isEmpty()) readyColor else pendingColor,
        )
        val (fitsSet, fitsSetDetail) = FitsSetDescriber.fitsSetCell(plan)
        TwoLineCell(
            fitsSet,
            fitsSetDetail,
            Modifier.weight(CellWeightG),
            color = if (plan.fitsState == ImageGrouping.FitsState.COMPLETE) readyColor else Color.Unspecified,
        )
    }
    // A null match hides the Calibrate, comparison, Photometry and Light curve buttons, and the
    // photometry result is not even requested.
    val match = state.frameMatch(plan)
    val curveShown = state.curves.isCurveShown(plan)
    // TransitWork decides the next step, which buttons are enabled, and the notes. The photometry
    // result is passed only when a frame match exists, and null otherwise.
    val work = TransitWork.from(
        plan,
        match,
        state.currentFrameMatch,
        if (match != null) state.curves.photometryResult(plan) else null,
        curveShown,
        state.curves.comparisonsSaved(plan),
    )
    // The absolute, normalized path is the key for the findingComparisons and comparisonMessages
    // lookups. A lookup only hits if the controller stored its key in the same form.
    val folder = plan.transit.folder.toAbsolutePath().normalize()
    val findingComparisons = state.curves.findingComparisons.contains(folder)
    val next = work.nextStep
    // The button of the next step is filled, the others are outlined.
    FlowRow(
        Modifier.fillMaxWidth().padding(top = 6.dp, bottom = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // This is the only step offered before a frame match exists. It is filled when the next
        // step is MAKE_FITS and enabled by work.canMakeFits.
        StepButton(
            "Make FITS set",
            "Convert the lights, flats, darks and biases to FITS in one fits\\ folder, for HOPS or AstroImageJ to calibrate and measure",
            next == ObservingStep.MAKE_FITS,
            work.canMakeFits,
        ) { state.makeFitsSet(plan) }
        // Every step from here on depends on the frame match found for this plan.
        if (match != null) {
            StepButton(
                "Calibrate",
                PhotometryMessages.calibrateTip(),
                next == ObservingStep.CALIBRATE,
                work.canCalibrate,
            ) { state.calibrate(plan) }
            // The button has three states. It shows "Finding…" and is disabled while a search runs
            // for this folder, "Refresh" once work no longer needs comparisons, and "Find"
            // otherwise. When the search completes, the callback refreshes the reviewer state.
            if (state.curves.canFindComparisons(plan)) {
                val refresh = !work.needsComparisons
                StepButton(
                    if (findingComparisons) "Finding comparison stars\u2026"
                    else if (refresh) "Refresh comparison stars" else "Find comparison stars",
                    if (refresh)
                        "Choose this transit's comparison stars again the way Reserve does, replacing the ones saved with its folder"
                    else
                        "Choose comparison stars around the host star the way Reserve does, and save them with this transit's folder",
                    next == ObservingStep.FIND_COMPARISONS,
                    !findingComparisons,
                ) { state.curves.findComparisons(plan, refresh, state.workScope) { state.refresh() } }
            }
            StepButton(
                "Photometry",
                "Plate-solve the detection image and run AperturePhotometry in PixInsight over the calibrated frames, the host as its object of interest",
                next == ObservingStep.PHOTOMETRY,
                work.canRunPhotometry,
            ) { state.runPhotometry(plan) }
            // The label follows curveShown, so the same button opens and closes the panel that is
            // drawn below this row.
            StepButton(
                if (curveShown) "Hide light curve" else "Light curve",
                "The host's flux over the comparison stars stored at Reserve, from AperturePhotometry's CSV",
                next == ObservingStep.LIGHT_CURVE,
                work.canShowCurve,
            ) { state.curves.toggleCurve(plan) }
        }
        // This button is never the highlighted step and is always enabled, whatever the plan's
        // progress.
        StepButton("Open folder", "Open the transit's fits\\ folder", false, true) { state.openFitsFolder(plan) }
    }
    // The advice appears only when NextStepAdvisor has something to say for this work.
    NextStepAdvisor.advice(work)?.let { advice ->
        Text(advice, color = MaterialTheme.colorScheme.secondary, style = MaterialTheme.typography.bodySmall)
    }
    // This is the per-plan counterpart of the section-wide calibration line. It shows only with a
    // match and non-null text.
    match?.let { PhotometryMessages.calibrationLine(it) }?.let { line ->
        Text(line, color = MaterialTheme.colorScheme.secondary, style = MaterialTheme.typography.bodySmall)
    }
    work.notes.forEach { line ->
        Text(line, color = MaterialTheme.colorScheme.tertiary, style = MaterialTheme.typography.bodySmall)
    }
    // The message looked up by folder path comes from the controller's comparison search for this
    // transit.
    state.curves.comparisonMessages[folder]?.let { message ->
        Text(message, color = MaterialTheme.colorScheme.secondary, style = MaterialTheme.typography.bodySmall)
    }
    Spacer(Modifier.height(4.dp))
    // The panel sits inside this plan's block, above its divider, so it stays attached to its own
    // row.
    if (state.curves.isCurveShown(plan)) {
        TransitCurvePanel(state.curves, plan)
    }
    HorizontalDivider()
}

/** The transit's light curve from AperturePhotometry's CSV, with its timing and report actions. */
@Composable
private fun TransitCurvePanel(curves: TransitController, plan: ImageGrouping.FitsSet) {
    // The folder returned by the controller is the key for every map read below: curveStates,
    // curveData, exporting and reportOutcomes.
    val folder = curves.transitFolder(plan)
    Column(
        Modifier.fillMaxWidth().padding(start = 16.dp, top = 4.dp, bottom = 8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // A missing state is treated as Loading, so the panel shows the reading notice until the
        // controller records a state.
        when (val curveState = curves.curveStates[folder]) {
            null, TransitController.CurveState.Loading ->
                Text(
                    "Reading AperturePhotometry's CSV\u2026",
                    color = MaterialTheme.colorScheme.secondary,
                    style = MaterialTheme.typography.bodySmall,
                )
            is TransitController.CurveState.Failed ->
                Text(
                    curveState.message,
                    color = MaterialTheme.colorScheme.tertiary,
                    style = MaterialTheme.typography.bodySmall,
                )
            is TransitController.CurveState.Ready -> {
                // If the state is Ready but no plot is stored, return@Column leaves the Column's
                // content early. Nothing else is drawn, not even the headline.
                val plot = curves.curveData[folder] ?: return@Column
                // The fit may be null; then the chart receives null and no timing line is shown.
                val fit = curves.fit(plan)
                curveState.warning?.let { warning ->
                    Text(warning, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                }
                Text(
                    ReportText.curveHeadline(curveState.points, curveState.quality),
                    style = MaterialTheme.typography.bodySmall,
                )
                Text(
                    ReportText.qualityLine(curveState.quality),
                    color = MaterialTheme.colorScheme.secondary,
                    style = MaterialTheme.typography.bodySmall,
                )
                ReportText.qualityNotes(curveState.quality).forEach { line ->
                    Text(line, color = MaterialTheme.colorScheme.tertiary, style = MaterialTheme.typography.bodySmall)
                }
                // The chart edits the plot and sends each updated Plot back through updateCurve.
                // The panel itself holds no curve state.
                TransitCurveChart(
                    curveState,
                    plot,
                    fit,
                    { updated: TransitCurves.Plot -> curves.updateCurve(plan, updated) },
                    Modifier.fillMaxWidth(),
                )
                // The timing line sets the fitted times against the controller's predicted times
                // for this plan.
                fit?.let { timing ->
                    Text(
                        ReportText.timingLine(timing, curves.predictedTimes(plan)),
                        color = MaterialTheme.colorScheme.secondary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    HoverTip("Put the observed ingress and egress back on the predicted times") {
                        // Reset times is always enabled. It hands the plan to resetTimes and
                        // leaves the rest to the controller.
                        OutlinedButton(onClick = { curves.resetTimes(plan) }) { Text("Reset times") }
                    }
                    HoverTip(
                        "Write the AAVSO exoplanet file with its light-curve and field images, and the ExoClock file, into the transit's photometry reports folder",
                    ) {
                        // The button is disabled while this folder is in the exporting set, so it
                        // cannot start a second export until the first leaves the set.
                        Button(
                            onClick = { curves.writeReports(plan) },
                            enabled = !curves.exporting.contains(folder),
                        ) { Text("Write reports") }
                    }
                }
                // Each report outcome for the folder is shown on its own line under the buttons.
                curves.reportOutcomes[folder]?.let { outcomes ->
                    outcomes.forEach { outcome ->
                        Text(outcome, color = MaterialTheme.colorScheme.secondary, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }
    }
}

/** A workflow step's button with its tip; a filled button marks the step to take next. */
@Composable
private fun StepButton(label: String, tip: String, filled: Boolean, enabled: Boolean, onClick: () -> Unit) {
    HoverTip(tip) {
        // Both styles take the same onClick and enabled; only the visual weight differs. Callers
        // pass filled = true for at most the one step that equals nextStep.
        if (filled) {
            Button(onClick = onClick, enabled = enabled) { Text(label) }
        } else {
            OutlinedButton(onClick = onClick, enabled = enabled) { Text(label) }
        }
    }
}

/** Two-line cell: primary text above an optional muted second line. */
@Composable
private fun TwoLineCell(
    first: String,
    second: String?,
    modifier: Modifier,
    bold: Boolean = false,
    color: Color = Color.Unspecified,
) {
    Column(modifier, verticalArrangement = Arrangement.Top) {
        // The color parameter tints only the first line; Color.Unspecified falls back to the
        // style's colour. A null fontWeight keeps the style's weight, and the second line is
        // always secondary.
        Text(
            text = first,
            color = color,
            fontWeight = if (bold) FontWeight.Bold else null,
            style = MaterialTheme.typography.bodySmall,
        )
        if (second != null) {
            Text(
                text = second,
                color = MaterialTheme.colorScheme.secondary,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

@Composable
fun TransitConvertDialog(state: BlinkReviewer, plan: ImageGrouping.FitsSet) {
    // While convertProblem is non-null, the Convert button is disabled and the problem is shown
    // under the operations. Dismissing or cancelling clears the plan through setConvertPlan(null).
    val validateNote = state.convertProblem
    // Root of the rig whose folder holds this transit, if any.
    val rigRoot =
        state.rigs.firstOrNull { rigView -> plan.transit.folder.startsWith(rigView.rig.root) }?.rig?.root
    AlertDialog(
        onDismissRequest = { state.setConvertPlan(null) },
        confirmButton = {
            TextButton(
                onClick = { state.convert(plan) },
                enabled = validateNote == null,
            ) { Text("Convert") }
        },
        dismissButton = {
            TextButton(onClick = { state.setConvertPlan(null) }) { Text("Cancel") }
        },
        title = { Text(FitsSetDescriber.convertTitle(plan)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // rigRoot comes from Path.startsWith, which compares whole name elements rather
                // than string prefixes. With nested rig roots, the first matching rig in list
                // order wins. When no rig contains the folder, null is passed.
                FitsSetDescriber.operations(plan, rigRoot).forEach { op ->
                    OperationLine(op)
                }
                Spacer(Modifier.height(4.dp))
                Text(
                    "FITS headers keep what HOPS and AstroImageJ read: DATE-OBS, EXPTIME, " +
                        "IMAGETYP, FILTER, the observatory position and the object's RA/Dec. " +
                        "A FITS already written from the same source frame is not converted " +
                        "again. Flats are copied into the transit folder unchanged; every " +
                        "original stays where it is.",
                    color = MaterialTheme.colorScheme.secondary,
                    style = MaterialTheme.typography.bodySmall,
                )
                if (validateNote != null) {
                    Text(
                        FitsSetDescriber.convertProblemLine(validateNote),
                        color = MaterialTheme.colorScheme.tertiary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        },
    )
}

/** One planned conversion operation: its label, its detail and how many frames it covers. */
@Composable
private fun OperationLine(op: FitsSetDescriber.Operation) {
    // The label and the count have fixed widths and the detail takes the rest, so the columns line
    // up across all the operation lines. The count uses a monospace font so its digits align.
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(
            op.label,
            Modifier.width(96.dp),
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.bodySmall,
        )
        Text(
            op.detail,
            Modifier.weight(1f),
            style = MaterialTheme.typography.bodySmall,
        )
        Text(
            "${op.count}",
            Modifier.width(48.dp),
            fontFamily = FontFamily.Monospace,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
