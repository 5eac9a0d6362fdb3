package com.taldarix.nightfront.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.taldarix.nightfront.app.AppPreferencesStore
import com.taldarix.nightfront.processing.CalibrationTool
import com.taldarix.nightfront.processing.IntermediateCleaner
import com.taldarix.nightfront.processing.ProcessingRunDirs
import com.taldarix.nightfront.processing.TransitReports
import com.taldarix.nightfront.theme.ThemeMode
import com.taldarix.nightfront.theme.ThemePreference
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Workspace-level state and actions: the Settings section, engine and theme choice, the
 * observer code, the working-folder label and working-folder cleaning.
 */
class WorkspaceController(
    private val scope: CoroutineScope,
    private val tabs: () -> List<BlinkReviewer> = ProcessorRegistry::snapshot,
) {
    /** Workspace-wide busy flag, set by callers of this controller. */
    var isBusy by mutableStateOf(false)

    /** Which Settings section is shown. */
    var engine by mutableStateOf(SettingsSection.Paths)

    /** Warning from the last theme choice whose save didn't hold; null when it did. */
    var error by mutableStateOf<String?>(null)
        private set

    /**
     * The observer code as the preferences store last read it back; empty when none is saved
     * or the store can't be read.
     */
    var savedCode by mutableStateOf(
        runCatching { AppPreferencesStore.load().aavsoObserverCode }.getOrNull() ?: "",
    )
        private set

    /**
     * An inline notice about the observer code prompt — shown when a typed code was rejected
     * or when the save didn't hold.
     */
    var notice by mutableStateOf<String?>(null)
        private set

    /** Short label for the current working folder, published by [updateFolderLabel]. */
    var folderLabel by mutableStateOf<String?>(null)
        private set

    /** Result of the last "Clean working folder…" scan. Cleared by [clearCleanSummary]. */
    var cleanSummary by mutableStateOf<WorkingFolderClean?>(null)
        private set

    /** True while a clean scan or deletion is running. */
    var cleaning by mutableStateOf(false)
        private set

    /** Inline status line for the last clean attempt (blocked / already clean / result). */
    var cleanStatus by mutableStateOf<String?>(null)
        private set

    /** File count and total size found by the last clean scan. */
    data class WorkingFolderClean(val files: Int, val bytes: Long)

    /**
     * Why the engine can't change right now, or null when nothing blocks the switch: the first
     * tab's block reason, else the processing gate while it is busy.
     */
    val engineBlockReason: String?
        get() = tabs().firstNotNullOfOrNull { it.blockReason }
            ?: if (ProcessingGate.isBusy) {
                "The engine cannot change while ${ProcessingGate.currentLabel ?: "a run"} runs on this computer; switch once it finishes."
            } else {
                null
            }

    /**
     * Switches the processing pipeline to [tool] and refreshes every processor. Returns null when
     * the switch was applied or nothing changed, else the reason from [engineBlockReason].
     */
    fun validateSelection(tool: CalibrationTool): String? {
        // Reselecting the current pipeline returns null even while a block reason exists.
        if (tool == ProcessingSettingsStore.getProcessingPipeline()) return null
        engineBlockReason?.let { return it }
        ProcessingSettingsStore.setProcessingPipeline(tool)
        // This runs only after the new pipeline is stored, so processors refresh against it.
        ProcessorRegistry.refreshAll()
        return null
    }

    /**
     * Applies and persists the theme mode this session renders with. When the stored value
     * doesn't read back as the new mode, [error] says which mode the next launch opens in,
     * followed by the store's last error if it has one.
     */
    fun selectSession(mode: ThemeMode) {
        if (mode == ThemePreference.mode) return
        // The prior mode is captured before it is overwritten, because the failure message names
        // it as the mode the next launch opens in.
        val priorSession = ThemePreference.mode
        AppPreferencesStore.setSessionName(mode.id)
        ThemePreference.mode = mode
        val diverged = AppPreferencesStore.load().uiTheme != mode.id
        val persistFailure = if (diverged) {
            val reason = AppPreferencesStore.lastError?.let { " $it" }.orEmpty()
            "Couldn't save this choice — NightFront will open in ${priorSession.id} next time.$reason"
        } else {
            null
        }
        // Null on success, which also clears a warning left by an earlier choice.
        error = persistFailure
    }

    /** Stores [folder] in the processing settings and lets every tab pick the change up. */
    fun updateSourceFolder(folder: String?) {
        ProcessingSettingsStore.setDataFolder(folder)
        // Tabs are notified after the store is updated, so they read the new folder.
        tabs().forEach { it.onSettingsChanged() }
    }

    /**
     * Validates the prompt's typed code and persists it. [savedCode] settles to what the store
     * actually kept, not the request, so a failed write shows up in [notice].
     */
    fun saveCode(draft: String) {
        // Surrounding whitespace is dropped before both the unchanged check and validation.
        val code = draft.trim()
        // Unchanged: nothing to write.
        if (code == savedCode) {
            // This clears any stale notice left by an earlier rejected or failed save.
            notice = null
            return
        }
        // A blank code skips validation, so saving an empty prompt clears the stored code.
        if (code.isNotEmpty()) {
            TransitReports.checkObserverCode(code)?.let { reason ->
                notice = "$reason — not saved"
                return
            }
        }
        AppPreferencesStore.setSiteName(code)
        // The stored value is read back rather than trusting the request. A missing value counts
        // as empty, so clearing the code compares equal when it holds.
        val outcome = AppPreferencesStore.load().aavsoObserverCode ?: ""
        notice = if (outcome == code) null else "Couldn't save the code.${AppPreferencesStore.lastError?.let {" $it"}.orEmpty()}"
        // This is set after the notice, to what the store kept, so the next save compares against
        // the persisted value.
        savedCode = outcome
    }

    /** Persists a folder the user picked and publishes the label the store returns. */
    fun updateFolderLabel(picked: String?) {
        folderLabel = ProcessingSettingsStore.setWorkingFolder(picked)
    }

    /**
     * Why the working folder can't be cleaned right now, or null: a tab with a running
     * operation, else the cleaner's own availability check against the processing gate.
     */
    val blockingTabMessage: String?
        get() {
            // The first tab with a running operation wins. The cleaner's gate check is consulted
            // only when no tab is running.
            val tab = tabs().firstOrNull { it.runningLabel != null }
            if (tab != null) {
                return "Available when ${tab.runningLabel} finishes in ${tab.title.ifEmpty { "an untitled tab" }}."
            }
            return IntermediateCleaner.describeAvailability(null, ProcessingGate)
        }

    /**
     * "Clean working folder…": scans off the UI thread for intermediate frames and their total
     * size, then publishes the summary. Nothing is deleted here.
     */
    fun cleanWorkingFolder() {
        // This prevents a second scan or sweep from starting while one is running.
        if (cleaning) return
        blockingTabMessage?.let {
            cleanStatus = "Clean working folder: $it"
            return
        }
        cleanStatus = null
        cleaning = true
        scope.launch {
            // The flag is reset in finally, so a scan that throws still re-enables cleaning.
            try {
                val candidates = withContext(Dispatchers.IO) {
                    val folders = collectCleanFolders()
                    folders.flatMap { IntermediateCleaner.findCleanCandidates(it) }
                }
                val totalBytes = withContext(Dispatchers.IO) {
                    // A file that vanished or can't be sized counts as 0 bytes instead of failing
                    // the scan.
                    candidates.sumOf { runCatching { Files.size(it) }.getOrDefault(0L) }
                }
                // With nothing found, no summary is published, only the status line.
                if (candidates.isEmpty()) cleanStatus = "Working folder is already clean — no intermediate frames found."
                else cleanSummary = WorkingFolderClean(candidates.size, totalBytes)
            } finally { cleaning = false }
        }
    }

    /** Dismisses the scan summary without touching the working folder. */
    fun clearCleanSummary() { cleanSummary = null }

    /**
     * The confirmed sweep: deletes the intermediate frames while holding the processing gate,
     * then notifies every tab and reports the outcome in [cleanStatus].
     */
    fun cleanWorkingFolderNow() {
        if (cleaning) return
        blockingTabMessage?.let {
            // The stale summary is dropped, so a blocked sweep can't be confirmed again from it.
            cleanSummary = null
            cleanStatus = "Clean working folder: $it"
            return
        }
        cleaning = true
        scope.launch {
            try {
                val candidates = collectCleanFolders()
                val outcome = ProcessingGate.runSuspending(
                    label = "cleaning the working folder",
                ) { withContext(Dispatchers.IO) { IntermediateCleaner.deleteFiles(candidates) } }
                // The summary is cleared only after deletion returns.
                cleanSummary = null
                // Tabs are told after the deletion has finished.
                tabs().forEach { it.onWorkingFolderCleaned() }
                cleanStatus = describeClean(outcome)
            } finally { cleaning = false }
        }
    }

    /**
     * The folders a clean reads and writes — the persisted search folders plus the default
     * runs root — normalized, de-duplicated and filtered to existing directories.
     */
    private fun collectCleanFolders(): List<Path> =
        (ProcessingSettingsStore.getSearchFolders() + listOf(ProcessingRunDirs.defaultRunsRoot()))
            .map { it.toAbsolutePath().normalize() }
            .distinct()
            .filter { Files.isDirectory(it) }

    companion object {
        /** One-line outcome of a finished clean, for the status strip. */
        fun describeClean(outcome: IntermediateCleaner.CleanOutcome): String {
            // A failure count is reported only alongside at least one removed file.
            if (outcome.removed != 0) {
                val head = "Cleaned ${formatBytes(outcome.bytes)} of intermediate frames (${outcome.removed} file(s))."
                return if (outcome.failures > 0) "$head ${outcome.failures} file(s) in use or read-only were left." else head
            }
            return "Working folder was already clean."
        }

        private fun formatBytes(bytes: Long): String {
            // 1L shl 30 is 1,073,741,824 bytes, so 1,610,612,736 bytes prints "1.5 GB". Anything
            // smaller prints whole megabytes: 524,288,000 bytes gives "500 MB", and 400,000 bytes
            // rounds to "0 MB".
            if (bytes >= 1L shl 30) return "%.1f GB".format(bytes / 1_073_741_824.0)
            return "%.0f MB".format(bytes / 1_048_576.0)
        }
    }
}
