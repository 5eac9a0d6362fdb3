package com.taldarix.nightfront.ui

import com.taldarix.nightfront.mosaic.Workspace
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.taldarix.nightfront.app.AppPreferencesStore
import com.taldarix.nightfront.app.AppVersion
import com.taldarix.nightfront.app.ConfigFileUpdater
import com.taldarix.nightfront.move.ExportPreflight
import com.taldarix.nightfront.move.ExportRequest
import com.taldarix.nightfront.move.ExportResult
import com.taldarix.nightfront.move.MoveBundler
import com.taldarix.nightfront.move.MoveSupport
import com.taldarix.nightfront.remote.addresses.HostName
import com.taldarix.nightfront.skymap.ZoomPackManager
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.time.LocalDate
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Drives the bundle export: target selection, preflight warnings, size
 * estimation, the export run itself and the up-to-date guard.
 */
class BundleExporter(
  private val scope: CoroutineScope,
  private val processor: Workspace,
  /** Dispatcher for the bundle's file IO. */
  private val dispatcher: kotlinx.coroutines.CoroutineDispatcher =
    kotlinx.coroutines.Dispatchers.IO,
) {
  /** Whether secrets go into the bundle. */
  var busy by mutableStateOf(false)

  /** Whether the gallery goes into the bundle. */
  var ready by mutableStateOf(true)

  /** Whether the config files go into the bundle. */
  var cancellable by mutableStateOf(true)

  /** Session folder size, null when unknown (none selected). */
  var sizeBytes by mutableStateOf<Long?>(null)
    private set

  /** Estimated bundle payload size. */
  var estimatedBytes by mutableStateOf<Long?>(null)
    private set

  /** False when the session folder could not be sized, the size is incomplete. */
  var completed by mutableStateOf(true)
    private set

  /** The target archive the next export writes to. */
  var target by mutableStateOf<File?>(null)
    private set

  /** File-system type of the target's volume when [FileSizes.isFatFileSystem] flags it, else null. */
  var statusMessage by mutableStateOf<String?>(null)
    private set

  /** Blocker messages shown as warnings and blocking the export. */
  var warnings by mutableStateOf<List<String>>(emptyList())
    private set

  /** True while an export run is in flight. */
  var exporting by mutableStateOf(false)
    private set
  var state by mutableStateOf<ExportResult?>(null)
    private set

  private var lastSettings: ExportSettings? by mutableStateOf(null)
  private val cancelRequested = AtomicBoolean(false)

  /** Whether the current choices match the last successful export. */
  val isUpToDate: Boolean
    get() = state is ExportResult.Written && lastSettings == currentSettings()

  /**
   * An up-to-date selection cannot be exported again until a choice or the target changes.
   */
  fun canExport(): Boolean = !exporting && target != null && !isUpToDate

  private fun currentSettings() = ExportSettings(target, busy, ready, cancellable)

  private fun collectBundleItems(): List<AnalysisState> =
    processor.sessions.map { it.model }.filter { it.file != null }

  private fun collectPinnedFiles(): List<File> =
    AppPreferencesStore.load().openFiles.map(::File)

  /**
   * Absolute paths before distinct, so a tab's file and the same file pinned under a relative path
   * count once; missing files and directories drop out.
   */
  private fun collectBundleFiles(): List<File> =
    (collectBundleItems().mapNotNull { it.file } + collectPinnedFiles())
      .map(File::getAbsoluteFile)
      .distinct()
      .filter(File::isFile)

  /**
   * Only tabs whose edits may not be saved (unsavedChanges is not No) are named in the preflight.
   */
  private fun collectFileNames(): List<String> =
    collectBundleItems()
      .filter { it.unsavedChanges() != TriState.No }
      .mapNotNull { it.file?.name }

  fun chooseTarget() {
    val current = target
    val initialDir =
      current?.parentFile
        ?: AppPreferencesStore.load().lastExportDir?.let(::File)
    saveFile(
      title = "Choose where to save the bundle",
      startDir = initialDir,
      suggestedName = MoveSupport.archiveName(HostName.hostName, LocalDate.now()),
      filter = MoveBundleController.bundleFormat,
      onResult = ::targetChosen,
    )
  }

  internal fun targetChosen(file: File) {
    // The ".zip" check ignores case, so "night.ZIP" is kept as is while "night" becomes
    // "night.zip" in the same folder.
    val archive = if (file.name.endsWith(".zip", ignoreCase = true)) file else File(file.parentFile, file.name + ".zip")
    target = archive
    // A new target drops the previous result, so isUpToDate turns false.
    state = null
    scope.launch {
      statusMessage =
        withContext(dispatcher) {
          // Any failure while probing yields no status message instead of an error.
          runCatching { fileSystemTypeOf(archive) }.getOrNull()
            ?.takeIf { FileSizes.isFatFileSystem(it) }
        }
    }
  }

  /** The file-store type of the nearest existing ancestor of [file]'s path, null when none exists. */
  private fun fileSystemTypeOf(file: File): String? {
    // Starts at the parent because the archive usually does not exist yet, and walks up until an
    // existing directory since getFileStore throws on a missing path.
    var probe: Path? = file.absoluteFile.toPath().parent
    while (probe != null && !java.nio.file.Files.exists(probe)) {
      probe = probe.parent
    }
    return probe?.let { Files.getFileStore(it).type() }
  }

  /** Sets [ready] back to false. */
  fun resetReady() {
    ready = false
  }

  /**
   * Runs the export-blocker preflight for the current selection, estimates the
   * bundle size and measures the session folder.
   */
  fun startExport() {
    val fileNames = collectFileNames()
    val bundleFiles = collectBundleFiles()
    val sessionPath =
      AppPreferencesStore.load().workingRootPath?.let { raw ->
        runCatching { Path.of(raw) }.getOrNull()
      }
    // False when no session path is stored or it fails to parse; the check after sizing also
    // clears it when the path is not a directory.
    completed = sessionPath != null
    scope.launch {
      warnings =
        withContext(dispatcher) {
          ExportPreflight.collectBlockers(
            step = ProcessingGate,
            remoteJobStore = RemoteJobCoordinator.store,
            dirtyNames = fileNames,
          )
        }
      estimatedBytes = withContext(dispatcher) { estimateSize(bundleFiles) }
      sizeBytes =
        if (sessionPath == null) {
          null
        } else {
          withContext(dispatcher) {
            if (java.nio.file.Files.isDirectory(sessionPath)) {
              FileSizes.directorySize(sessionPath)
            } else {
              null
            }
          }
        }
      // A parsed path that sized to null was not a directory, so the size is unknown.
      if (sessionPath != null && sizeBytes == null) completed = false
    }
  }

  private fun estimateSize(files: List<File>): Long {
    var total = 0L
    for (file in files) {
      // Each file counts its own length plus every entry listTree yields; entries that cannot be
      // sized add 0.
      total += file.length()
      MoveBundler.walkTree(file.toPath()).files.forEach { (path, _) ->
        total += runCatching { java.nio.file.Files.size(path) }.getOrDefault(0L)
      }
    }
    // Adjacent NINA log folders count toward the estimate.
    files.mapNotNull { it.toPath().parent?.resolve("nina-logs") }
      .distinct()
      .filter(java.nio.file.Files::isDirectory)
      .forEach { total += FileSizes.directorySize(it) }
    return total
  }

  /**
   * Runs the export. Re-checks the preflight first, then builds the bundle on
   * [dispatcher] and writes the outcome to [state].
   */
  fun runExport() {
    val selectedTarget = target ?: return
    if (exporting || isUpToDate) return
    state = null
    // Clearing both first keeps isUpToDate false from here on; a blocked, failed or cancelled run
    // never restores it.
    lastSettings = null
    val fileNames = collectFileNames()
    val blockers =
      ExportPreflight.collectBlockers(
        step = ProcessingGate,
        remoteJobStore = RemoteJobCoordinator.store,
        dirtyNames = fileNames,
      )
    warnings = blockers
    // A blocked run returns before exporting is set, so canExport stays true and the warnings
    // explain the refusal.
    if (blockers.isNotEmpty()) return
    exporting = true
    // Cleared per run so a cancel left over from an earlier export cannot abort this one.
    cancelRequested.set(false)
    val items = collectBundleItems()
    val entries = ExportPlanner.collectExportEntries(items, collectPinnedFiles())
    // Only Resolved and Partial entries carry a note; other results add nothing.
    val notes =
      entries.mapNotNull {
        when (it) {
          is HorizonFrames.HorizonFrameResult.Resolved -> it.message
          is HorizonFrames.HorizonFrameResult.Partial -> it.message
          else -> null
        }
      }
        .toMutableList()
    val imagingRefs = items.map { ImagingSystemRef(it.systemId(), it.name) }
    val configFiles = collectBundleFiles()
    val dataFolder = ProcessingSettingsStore.getDataFolder()
    // The open gallery (processor.engineIfReady?.session) holds no deep-zoom pack writer yet: its
    // deep-zoom source lives in ui/sky/SkyImageCache, which is not built, so there is none to wait for.
    val zoomPackManager: ZoomPackManager? = null
    // Captured before launch; the background block and the up-to-date check both use this
    // snapshot, not later toggles.
    val requestedSettings = currentSettings()
    scope.launch {
      try {
        val result =
          withContext(dispatcher) {
            val home = MoveBundler.configDir()
            val dataDir = dataFolder?.let { runCatching { Path.of(it) }.getOrNull() }
            val carry =
              ExportPreflight.carryDrafts(
                rigsRoot = dataDir,
                draftsDir = home.resolve("blink-drafts"),
              )
            notes.addAll(carry.allEntries)
            // Waits a bounded time for pending deep-zoom pack writes; a
            // timeout only adds a note, it never blocks the export.
            if (zoomPackManager != null && ready &&
              !ExportPreflight.runWithTimeout(
                launch = { zoomPackManager.submit(it) },
                timeoutMs = 120_000L,
              )
            ) {
              notes +=
                "The gallery was still writing deep-zoom packs; some may be missing from the bundle."
            }
            // Config files not backed by an open tab contribute their own
            // imaging system.
            val otherConfigs = configFiles.filter { file -> items.none { it.file?.absoluteFile == file } }
            // Files that are unreadable or not a JSON object yield null and add no system.
            val foreignSystems = otherConfigs.mapNotNull(::readSystemInfo)
            val settings =
              ExportPlanner.diffSettings(
                before = AppPreferencesStore.load().processingBySystem,
                after = imagingRefs + foreignSystems,
              )
            MoveBundler.buildBundle(
              ExportRequest(
                target = selectedTarget.toPath(),
                appVersion = AppVersion.version,
                host = HostName.hostName,
                includeSecrets = busy,
                includeGallery = ready,
                includeConfigs = cancellable,
                configs = configFiles.map(File::toPath),
                home = home,
                displayNames = settings,
                notes = notes,
                cancelled = { cancelRequested.get() },
              ),
            )
          }
        state = result
        // Only a Written result records settings, and it records the snapshot taken before launch,
        // so options toggled during the run leave isUpToDate false.
        if (state is ExportResult.Written) lastSettings = requestedSettings
      } finally {
        // Reset in finally so an exception or coroutine cancellation still re-enables export.
        exporting = false
      }
    }
  }

  /**
   * A missing id stays null while a missing name becomes an empty string; any read or parse error
   * gives null.
   */
  private fun readSystemInfo(file: File): ImagingSystemRef? =
    runCatching {
        val content =
          ConfigFileUpdater.lenientJson.parseToJsonElement(file.readText())
            as? JsonObject
        content?.let {
          ImagingSystemRef(
            systemId =
              (it["imagingSystemId"] as? JsonPrimitive)
                ?.contentOrNull,
            systemName =
              (it["imagingSystemName"] as? JsonPrimitive)
                ?.contentOrNull ?: "",
          )
        }
      }
      .getOrNull()

  fun cancel() = cancelRequested.set(true)

  data class ExportSettings(
    val target: File?,
    val secrets: Boolean,
    val gallery: Boolean,
    val configs: Boolean,
  )

  companion object
}
