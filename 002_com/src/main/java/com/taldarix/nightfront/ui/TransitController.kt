package com.taldarix.nightfront.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.taldarix.nightfront.processing.FinderChartRenderer
import com.taldarix.nightfront.app.parseEpochSecond
import com.taldarix.nightfront.processing.ImageGrouping
import com.taldarix.nightfront.processing.DefaultProcessorFactory
import com.taldarix.nightfront.processing.PhotometryIndex
import com.taldarix.nightfront.processing.SkyPoint
import com.taldarix.nightfront.processing.TransitAudit
import com.taldarix.nightfront.processing.TransitCurves
import com.taldarix.nightfront.processing.TransitFolderRecord
import com.taldarix.nightfront.processing.TransitPhotometryRecord
import com.taldarix.nightfront.processing.TransitReports
import com.taldarix.nightfront.processing.create
import com.taldarix.nightfront.remote.LocalJobExecutor
import com.taldarix.nightfront.remote.LogSink
import java.nio.file.Path
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

/**
 * Writes a folder set's transit reports off the UI thread and folds the outcome back into the
 * page model.
 */
class TransitController {
    /** The lines listed under each folder set once its reports were written, or failed to be. */
    var diagnostics by mutableStateOf<Map<Path, List<String>>>(emptyMap())
        private set

    /** Folder sets with a report being written. */
    var savingPaths by mutableStateOf<Set<Path>>(emptySet())
        private set

    /** What a transit folder's light-curve panel shows; [run] is the AperturePhotometry run's stem,
     *  [predicted] the predicted ingress, mid and egress in BJD_TDB (null where not known). */
    sealed interface CurveState {
        data object Loading : CurveState
        data class Failed(val message: String) : CurveState
        data class Ready(
            val run: String,
            val curve: TransitCurves.LightCurve,
            val field: TransitPhotometryRecord.Field,
            val mark: TransitCurves.TransitWindow,
            val predicted: List<Double?>,
        ) : CurveState
    }

    /** The light-curve panels shown, by [transitFolder]. */
    var curveStates by mutableStateOf<Map<Path, CurveState>>(emptyMap())
        private set

    fun transitFolder(plan: ImageGrouping.FitsSet): Path = plan.transit.folder.toAbsolutePath().normalize()

    fun isCurveShown(plan: ImageGrouping.FitsSet): Boolean = transitFolder(plan) in curveStates

    /** Hides the panel, or shows it with the curve of the run the photometry record names. */
    suspend fun toggleCurve(plan: ImageGrouping.FitsSet) {
        val folder = transitFolder(plan)
        if (folder in curveStates) {
            curveStates = curveStates - folder
            return
        }
        curveStates = curveStates + (folder to CurveState.Loading)
        val state = withContext(Dispatchers.IO) { readCurve(plan.transit) }
        if (folder in curveStates) curveStates = curveStates + (folder to state)
    }

    private fun readCurve(light: ImageGrouping.Light): CurveState {
        val record = when (val loaded = TransitPhotometryRecord.load(TransitAudit.photometryDir(light))) {
            is TransitPhotometryRecord.LoadResult.Ok -> loaded.record
            is TransitPhotometryRecord.LoadResult.Unreadable -> return CurveState.Failed(loaded.reason)
        }
        val field = record.field ?: return CurveState.Failed(ReportText.describeMissingCsv())
        val run = PhotometryIndex.listRuns(TransitAudit.apDir(light)).firstOrNull { it.stem.equals(field.stem, ignoreCase = true) }
            ?: return CurveState.Failed(ReportText.describeMissingCsv())
        val data = when (val read = PhotometryIndex.loadIndex(run) { { _, _, _ -> true } }) {
            is PhotometryIndex.IndexResult.IndexSuccess -> read.data
            is PhotometryIndex.IndexResult.IndexFailure -> return CurveState.Failed(read.reason)
        }
        val curve = TransitCurves.fromRun(data, field.host.name, field.comparisons.map { it.name })
        if (curve.points.isEmpty()) return CurveState.Failed("${run.stem}: no frame measures the host and its comparison stars")
        // The reservation's UTC predictions, moved onto BJD_TDB by the run's own offset of BJD_TDB from JD.
        val offset = curve.points.sumOf { it.bjdTdb - it.jdUtc } / curve.points.size
        val reservation = TransitFolderRecord.read(light.folder)?.reservation
        val predicted = listOf(reservation?.predictedIngressUtc, reservation?.predictedMidUtc, reservation?.predictedEgressUtc)
            .map { utc -> utc?.let(::parseEpochSecond)?.let { it / 86_400.0 + 2_440_587.5 + offset } }
        return CurveState.Ready(run.stem, curve, field, ReportText.startingWindow(curve, predicted[0], predicted[2]), predicted)
    }

    /** Moves the marked transit of a shown curve. */
    fun mark(plan: ImageGrouping.FitsSet, window: TransitCurves.TransitWindow) {
        val folder = transitFolder(plan)
        (curveStates[folder] as? CurveState.Ready)?.let { curveStates = curveStates + (folder to it.copy(mark = window)) }
    }

    /** Puts the mark back on the predicted ingress and egress. */
    fun resetTimes(plan: ImageGrouping.FitsSet) {
        (curveStates[transitFolder(plan)] as? CurveState.Ready)?.let {
            mark(plan, ReportText.startingWindow(it.curve, it.predicted[0], it.predicted[2]))
        }
    }

    /**
     * Calibrates the transit's lights for photometry ([PhotometryPipeline]) on this machine under the
     * processing gate; gives the outcome line.
     */
    suspend fun calibrate(plan: ImageGrouping.FitsSet, audit: TransitAudit.AuditReport, rig: RigView, log: (String) -> Unit): String =
        withContext(Dispatchers.IO) {
            val executor = LocalJobExecutor(ProcessingSettingsStore.getPixInsightExePath(), ProcessingSettingsStore.getSirilExePath(),
                ProcessingSettingsStore.getWorkingFolderPath(), ProcessingSettingsStore.getDataFolderPath(), ProcessingGate)
            val outcome = ProcessingGate.runSuspending("calibrating ${plan.transit.folderName}") {
                PhotometryPipeline.runPipeline(audit, rig, executor, object : LogSink { override fun onMessage(message: String) = log(message) }) { false }
            }
            PhotometryMessages.calibrationOutcomeNote(plan.transit.folderName, outcome, "Calibrate")
        }

    /**
     * Measures the transit's calibrated frames with AperturePhotometry in PixInsight around the
     * host and the comparison stars saved at Reserve; gives the outcome line, or why it did not run.
     */
    suspend fun runPhotometry(plan: ImageGrouping.FitsSet, audit: TransitAudit.AuditReport, rig: RigView, log: (String) -> Unit): String =
        withContext(Dispatchers.IO) {
            val exe = ProcessingSettingsStore.getPixInsightPath()?.let { Path.of(it) }
                ?: return@withContext PhotometryMessages.notRunNote("PixInsight's location is not set")
            val saved = TransitFolderRecord.read(plan.transit.folder)?.reservation?.comparisons
            val ra = saved?.hostRaDeg
            val dec = saved?.hostDecDeg
            if (ra == null || dec == null) return@withContext PhotometryMessages.notRunNote(null)
            val host = SkyPoint(plan.lights.firstNotNullOfOrNull { it.objectName } ?: plan.transit.folderName, ra, dec)
            val comparisons = saved.stars.orEmpty().filter { it.isPositionValid }
                .mapIndexed { i, star -> SkyPoint(star.designation ?: "C${i + 1}", star.raDeg!!, star.decDeg!!) }
            val outcome = PhotometryRunner.runPhotometry(
                audit, PhotometryRunner.Stars(host, comparisons), PhotometryRunner.Seed(ra, dec, null), exe,
                DefaultProcessorFactory, create(rig.folder, rig.index), null, rig.folder.name,
                object : LogSink { override fun onMessage(message: String) = log(message) }, { false },
            )
            PhotometryMessages.outcomeNote(plan.transit.folderName, outcome)
        }

    /** Writes the shown curve's reports into the transit's photometry/reports folder, named after [siteName]. */
    suspend fun writeReports(plan: ImageGrouping.FitsSet, siteName: String) {
        val folder = transitFolder(plan)
        val ready = curveStates[folder] as? CurveState.Ready ?: return
        if (folder in savingPaths) return
        savingPaths = savingPaths + folder
        val photometry = TransitAudit.photometryDir(plan.transit)
        val light = plan.lights.firstOrNull()
        val software = withContext(Dispatchers.IO) { TransitReports.readSoftware(photometry, ready.run) }
        val oneShot = light?.bayerPattern != null
        val filterCode = ReportText.aavsoFilterFor(light?.filter, emptyMap(), oneShot)
        val starting = ReportText.startingWindow(ready.curve, ready.predicted[0], ready.predicted[2])
        val predicted = ready.predicted[0] != null && ready.predicted[2] != null
        val notes = ReportText.describeMethod(
            ready.curve, ready.mark, ready.mark != starting, predicted, null, light?.filter, filterCode, oneShot, true,
        ) + listOfNotNull(software.note)
        val planet = withContext(Dispatchers.IO) { TransitFolderRecord.read(plan.transit.folder)?.planetName } ?: plan.transit.folderName
        val info = TransitReports.AedInfo(
            "", software.text, ready.curve.hostStar, planet, light?.binX ?: 1, light?.exposureSec ?: 0.0,
            filterCode, notes, light?.filter, light?.instrument,
        )
        runReportWrite(
            folder, ReportRequest(null, siteName),
            TransitState.Measured(TransitCurves.Star(ready.curve.hostStar), ReportText.describeRun(ready.run, ready.curve), ready.curve, info),
            plan, photometry.resolve("reports"), TransitCurves.normalize(ready.curve, ready.mark),
            TransitReports.Annotations(null, null, ready.field.image, null),
        )
    }

    /**
     * Files the curve and stats on disk on a background thread, then reports the outcome back.
     * The observer code is looked up again for every write.
     *
     * A cancellation is rethrown rather than listed; [targetFolder] leaves [savingPaths] on
     * every exit.
     */
    suspend fun runReportWrite(
        targetFolder: Path,
        request: ReportRequest,
        state: TransitState.Measured,
        folders: ImageGrouping.FitsSet,
        outputFolder: Path,
        outcome: TransitCurves.LightCurveOutcome,
        annotations: TransitReports.Annotations,
    ) {
        coroutineScope {
            val lines = try {
                val observer = withContext(Dispatchers.Default) { ObserverLookup.load() }
                // Only a Known outcome supplies a code. A missing or unreadable entry still lets
                // the reports be written.
                val code = (observer as? ObserverLookup.Outcome.Known)?.code ?: ""
                val written = withContext(Dispatchers.Default) {
                    val field = FinderChartRenderer.resolveSolvedImage(folders.transit.folder, annotations.solvedBy)
                    TransitReports.writeReportFiles(
                        outputFolder, request.siteName, state.curve, outcome, state.info.copy(observerCode = code),
                        annotations.dispersion2, annotations.dispersion3, field, annotations.note,
                    )
                }
                // An unreadable observer entry is explained in the listing.
                val summary = (observer as? ObserverLookup.Outcome.Unreadable)?.let { ReportText.describeObserverCodeUnreadable(it.reason) }
                ReportText.buildReportLines(written, request.label, null, state.title, summary)
            } catch (e: Exception) {
                // CancellationException is itself an Exception, so it must be rethrown here.
                // Otherwise a cancelled write would be listed as a failure and the coroutine would
                // carry on.
                if (e is CancellationException) throw e
                listOf("Writing the reports failed: " + (e.message ?: e::class.simpleName))
            }
            finally {
                // This runs on success, failure and cancellation alike, so the folder always
                // leaves savingPaths. On cancellation the diagnostics line below is never reached.
                savingPaths = savingPaths.removePath(targetFolder)
            }
            // Adds or replaces only this folder's entry and keeps every other folder's lines.
            diagnostics = diagnostics + (targetFolder to lines)
        }
    }

    private fun Set<Path>.removePath(path: Path): Set<Path> {
        // Builds a new set instead of changing the current one. A path that is not present gives
        // back an equal copy.
        val set = (toMutableSet().filterTo(mutableSetOf()) { it != path })
        return set
    }
}
