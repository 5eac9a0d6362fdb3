package com.taldarix.nightfront.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.taldarix.nightfront.processing.FinderChartRenderer
import com.taldarix.nightfront.processing.ImageGrouping
import com.taldarix.nightfront.processing.TransitCurves
import com.taldarix.nightfront.processing.TransitReports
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
                ReportText.buildReportLines(written, request.label, state.target.name, state.title, summary)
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
