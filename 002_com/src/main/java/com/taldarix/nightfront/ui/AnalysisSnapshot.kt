/*
 * Presents the tab's analysis controller to the pages under the pages' own names. Every property
 * is a getter, so each read goes straight to the controller and shows its state at that moment;
 * nothing is cached here. The one write, the all-nights choice, is stored as a controller flag.
 */
package com.taldarix.nightfront.ui

import com.taldarix.nightfront.ninalog.ExcerptNight
import com.taldarix.nightfront.ninalog.LogSnapshot
import com.taldarix.nightfront.ninalog.NightChoice
import com.taldarix.nightfront.ninalog.NightSelection
import com.taldarix.nightfront.ninalog.NinaLogState
import java.nio.file.Path
import java.time.Instant
import java.time.LocalDate

/** What the Last night and Overheads pages read of the tab's [controller], under the pages' names. */
class AnalysisSnapshot(val controller: AnalysisController) {
    /**
     * Both this and hasCapturedNights read the controller's canAnalyze value.
     */
    val logsReadable: Boolean get() = controller.canAnalyze
    val logLocation: Path? get() = controller.logRootPath
    val analysisResult: LogSnapshot? get() = controller.output
    val source: NightChoice? get() = controller.summary
    /** The log files the last analysis read. */
    val nights: List<Path> get() = controller.logFiles
    val lastSettingsChange: Instant? get() = controller.lastRun
    val currentNight: NinaLogState? get() = controller.dayTable
    val lastNight: NinaLogState? get() = controller.getMergedDayTable()
    val nightTotals: Map<LocalDate, Double> get() = controller.dailyValues
    val targets: Map<LocalDate, Double> get() = controller.getFilteredDailyValues()
    val nightScope: NightSelection get() = controller.selection
    val requestedNights: List<ExcerptNight> get() = controller.dayRecords
    val selectedNights: List<ExcerptNight> get() = controller.getSelectedNightsList()
    /** The Last night page lists every kept night, not only the newest. */
    val includeAll: Boolean get() = controller.flag(ALL_NIGHTS, false)
    val hasCapturedNights: Boolean get() = controller.canAnalyze
    val statusMessage: String? get() = controller.errorText
    val libraryState: String get() = controller.overheadStatusText()

    /**
     * Stores the choice under the key that the includeAll property reads, so the next read returns
     * it.
     */
    fun includeAll(all: Boolean) = controller.setFlag(ALL_NIGHTS, all)

    private companion object {
        // The key of that flag; if the flag was never set, includeAll reads false.
        const val ALL_NIGHTS = "lastNight.allNights"
    }
}
