package com.taldarix.nightfront.ui

import com.taldarix.nightfront.ninalog.NinaLogState
import com.taldarix.nightfront.ninalog.OverheadLedger2
import java.nio.file.Path
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope

/**
 * Reads the log summary at [path] for [summaryKind] and pairs it with its per-date values.
 * Any failure comes back as a failed [Result] instead of being thrown.
 */
internal class ForecastImportCoroutine(
    private val host: AnalysisController,
    private val onFolder: (Path) -> Unit,
    private val path: Path,
    private val summaryKind: String,
) {
    suspend fun runSuspend(scope: CoroutineScope): Result<Pair<NinaLogState, Map<LocalDate, Double>>> =
        try {
            // The host callback and onFolder both run before the read, so they fire even when the
            // summary then fails to load.
            host.onDone?.invoke()
            onFolder(path)
            val summary = OverheadLedger2.instance.readSummary(path, summaryKind)
            // Daily values are loaded from the summary just read, so this step must follow the
            // read.
            Result.success(summary to AnalysisController.loadDailyValues(host, path, summary))
        } catch (e: Throwable) {
            Result.failure(e)
        }
}
