package com.taldarix.nightfront.app

import com.taldarix.nightfront.events.SecretRedactor
import com.taldarix.nightfront.skymap.AddedSkySurvey
import com.taldarix.nightfront.skymap.SkyImageryPreferences
import java.io.File
import java.io.IOException
import java.nio.file.FileAlreadyExistsException
import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json

object AppPreferencesStore {
    private val encoder = Json {
        prettyPrint = true
        encodeDefaults = true
    }
    private val decoder = Json {
        ignoreUnknownKeys = true
        coerceInputValues = true
    }
    private val mutex = Mutex()
    /**
     * Written by whichever thread calls a setter, and read from others.
     */
    @Volatile
    var lastError: String? = null
        private set

    fun preferencesPath(): Path = Path.of(
        System.getProperty("user.home"),
        ".config",
        "nightfront",
        "preferences.json",
    )

    private fun lastSessionPath(): Path = Path.of(
        System.getProperty("user.home"),
        ".config",
        "nightfront",
        "last_session.txt",
    )

    /**
     * Never throws: any failure, including in the last-session fallback, yields defaults.
     */
    fun load(): AppPreferencesData =
        runCatching {
            val path = preferencesPath()
            if (Files.exists(path)) {
                val loaded = parseFile(path)
                if (loaded is LoadResult.Loaded) {
                    return loaded.data
                }
                // The file is either Unreadable and left on disk, or already quarantined, so this
                // session uses defaults.
                AppPreferencesData()
            } else {
                // With no preferences file yet, start from the single path recorded in
                // last_session.txt, if there is one.
                loadLastSession()
            }
        }.getOrDefault(AppPreferencesData())

    /**
     * Reads `preferences.json` as-is WITHOUT writing anything back. Used by [load] and by [update]
     * to decide whether the file may be rewritten at all: a file that cannot be read, or that cannot
     * be parsed and cannot be moved aside, is reported as [LoadResult.Unreadable] and is never
     * overwritten with defaults.
     */
    private fun parseFile(path: Path): LoadResult {
        val fileText = try {
            path.readText()
        } catch (t: Throwable) {
            logError(
                "preferences.json could not be read (${t::class.simpleName}: ${t.message}); " +
                    "it has been left exactly as it is and nothing will be written over it this session",
            )
            return LoadResult.Unreadable
        }
        val decoded = runCatching {
            // The byte-order mark is stripped first because the decoder does not accept it as
            // JSON.
            decoder.decodeFromString(AppPreferencesData.serializer(), fileText.removePrefix(BYTE_ORDER_MARK))
        }
        decoded.onSuccess { return LoadResult.Loaded(it) }
        // onSuccess has already returned for a good decode, so here decoding failed and the elvis
        // fallback is never taken. It only satisfies the nullable type.
        val error = decoded.exceptionOrNull() ?: return LoadResult.Loaded(AppPreferencesData())
        // The bad file is moved aside before defaults are returned, so the next save writes a
        // fresh file instead of overwriting the only copy.
        val corruptName = quarantineCorruptFile(path)
        return if (corruptName == null) {
            logError(
                "preferences.json could not be parsed (${describeError(error)}) AND could not be moved " +
                    "aside; it has been left alone rather than overwritten",
            )
            LoadResult.Unreadable
        } else {
            logError(
                "preferences.json could not be parsed (${describeError(error)}); the file has been kept " +
                    "as $corruptName and this session starts from the defaults",
            )
            LoadResult.Loaded(AppPreferencesData())
        }
    }

    /** A one-line description of a decode failure, never the file contents. */
    fun describeError(error: Throwable): String {
        val raw = error.message ?: error::class.simpleName ?: "error"
        // kotlinx.serialization appends the offending INPUT to its message — which, for a
        // preferences file, can contain the remote token, a peer password, or an API key.
        val withoutInput = raw.substringBefore("JSON input:").trim()
        // Secret VALUES are redacted from the whole message. The decoder's error can ECHO THE INPUT
        // VALUE — "contains illegal character: '<value>'" — so naming only the field is not
        // enough. Redact bot tokens and elide long quoted runs generically.
        return SecretRedactor.empty.redact(
            withoutInput
                .replace(longQuotedValue, "'<redacted>'")
                .replace(secretAssignment) { match -> "${match.groupValues[1]}=<redacted>" },
        )
    }

    /**
     * For example, apikey: "ab-12" becomes apikey=<redacted>, keeping the key as it was written.
     */
    private val secretAssignment =
        Regex("(?i)\\b(apikey|session)\\b[\"']?\\s*[:=]\\s*[\"']?[\\w-]+[\"']?")

    /**
     * A quoted string long enough to be a credential — a token, a key, a session id — as opposed to
     * a field name or an enum value. Redacted whatever field it appears under.
     */
    private val longQuotedValue = Regex("'[^']{12,}'")

    /** Renames a corrupt file out of the way so the next save cannot destroy it. Null if it failed. */
    private fun quarantineCorruptFile(path: Path): String? = runCatching {
        // The stamp has one-second resolution, so two failures in the same second share it. The
        // loop then tries the suffixes -2, -3 and so on until a free name is found.
        val stamp = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")
            .withZone(ZoneOffset.UTC)
            .format(Instant.now())
        var target = path.resolveSibling("${path.fileName}.corrupt-$stamp")
        var counter = 2
        while (Files.exists(target)) {
            target = path.resolveSibling("${path.fileName}.corrupt-$stamp-${counter++}")
        }
        // Without REPLACE_EXISTING the move throws if the target appears between the exists check
        // and the move. runCatching turns that into null, and the caller then reports Unreadable.
        Files.move(path, target)
        target.fileName.toString()
    }.getOrNull()

    private fun logError(message: String) {
        // lastError is set before printing so it is kept even if writing to stderr throws.
        lastError = message
        // A diagnostic output sink only: a broken console must not undo the file we have just
        // refused to destroy, so any Throwable from printing is swallowed.
        runCatching { System.err.println("NightFront: $message") }
    }

    private sealed interface LoadResult {
        class Loaded(val data: AppPreferencesData) : LoadResult

        /** The file existed but could not be read or parsed. It is never rewritten. */
        data object Unreadable : LoadResult
    }

    private fun loadLastSession(): AppPreferencesData {
        val lastFilePath = lastSessionPath()
        if (!Files.exists(lastFilePath)) return AppPreferencesData()
        // A blank file gives defaults.
        val path = lastFilePath.readText().trim().takeIf { it.isNotBlank() } ?: return AppPreferencesData()
        // A path that no longer exists gives defaults rather than an entry for a missing file.
        val file = File(path).takeIf { it.exists() } ?: return AppPreferencesData()
        return AppPreferencesData(
            openFiles = listOf(file.absolutePath),
            activeFileIndex = 0,
            recentFiles = listOf(file.absolutePath),
            lastConfigDir = file.parent,
        )
    }

    private fun save(data: AppPreferencesData) {
        val path = preferencesPath()
        // Creates the config directory on first save.
        path.parent?.let { Files.createDirectories(it) }
        path.writeText(encoder.encodeToString(AppPreferencesData.serializer(), data))
    }

    /**
     * Read-modify-write under the single [mutex], so setters called from different threads cannot
     * lose each other's fields.
     */
    private fun update(action: (AppPreferencesData) -> AppPreferencesData) {
        // A preference write must NEVER be able to throw at its caller.
        runCatching {
            // runBlocking lets non-suspending setters take the coroutine Mutex, which is not
            // reentrant. An action that calls another setter on the same thread would wait on this
            // lock forever.
            runBlocking {
                mutex.withLock {
                    val path = preferencesPath()
                    // A missing file counts as defaults, so the first setter call creates
                    // preferences.json.
                    val current = if (Files.exists(path)) parseFile(path) else LoadResult.Loaded(AppPreferencesData())
                    // An unreadable file is NEVER rewritten.
                    if (current is LoadResult.Loaded) {
                        // A throw from action or from save is dropped here, so the caller never
                        // sees it.
                        runCatching { save(action(current.data)) }
                    }
                }
            }
        }
    }

    fun addRecentFile(file: File) {
        update { data ->
            val path = file.absolutePath
            // Most recent first, without duplicates, capped at 10. For example, [a, b, c] plus b
            // gives [b, a, c].
            val updated = (listOf(path) + data.recentFiles.filter { it != path }).take(10)
            data.copy(recentFiles = updated, lastConfigDir = file.parent)
        }
    }

    fun setOutputFolder(file: File) {
        update { it.copy(lastExportDir = file.absolutePath) }
    }

    fun setImportFolder(file: File) {
        update { it.copy(lastDialogDir = file.absolutePath) }
    }

    fun setAutoStart(value: Boolean) {
        update { it.copy(diagnosticsExpanded = value) }
    }

    fun setObserverName(name: String) {
        update { it.copy(aavsoObserverCode = name) }
    }

    /** Stores the theme mode's id, as WorkspaceController names it. */
    fun setSessionName(value: String) {
        update { it.copy(uiTheme = value) }
    }

    /** The ASTAP program the plate solver runs; null forgets it, so ASTAP's usual install places are searched. */
    fun setAstapExePath(path: String?) {
        update { it.copy(astapExePath = path?.takeIf { s -> s.isNotBlank() }) }
    }

    /** The nova.astrometry.net API key, stored trimmed; a blank key removes the block. */
    fun setAstrometryNetKey(key: String) {
        update { it.copy(astrometryNet = key.trim().takeIf { k -> k.isNotEmpty() }?.let(::AstrometryNetPreferences)) }
    }

    /** The folder of a NINA Framing Assistant cache; null reads NINA's own cache on this computer. */
    fun setNinaSkyCacheDir(path: String?) {
        update { it.copy(ninaSkyCacheDir = path?.takeIf { s -> s.isNotBlank() }) }
    }

    fun setSiteName(name: String?) {
        update { it.copy(aavsoObserverCode = name?.takeIf { s -> s.isNotBlank() }) }
    }

    fun setTelescope(name: String?) {
        update {
            // Trims the name first, so whitespace alone clears the setting.
            val cleaned = name?.trim()?.takeIf { it.isNotEmpty() }
            it.copy(astrometryNet = cleaned?.let { name -> AstrometryNetPreferences(name) })
        }
    }

    // ---- Sky-map imagery. Each updates the nested block with a fresh copy, dropping it
    // back to null once nothing is left so the file stays free of empty sections. ----

    /** The preferences to mutate, copied out of the current file so a partial edit keeps the rest. */
    private fun updateSkyImagery(transform: (SkyImageryPreferences) -> SkyImageryPreferences) {
        update { data ->
            val updated = transform(data.skyImagery ?: SkyImageryPreferences())
            // An emptied block is stored as null, so no empty section is written.
            data.copy(skyImagery = updated.takeIf { !it.isDefault })
        }
    }

    /** The survey to select, or null for the default. */
    fun setSkySurveyName(name: String?) =
        updateSkyImagery { it.copy(shown = name?.takeIf(String::isNotBlank)) }

    /** Shows or hides one overlay by folding [name] into / out of the enabled set. */
    fun setSkySurveyEnabled(name: String, enabled: Boolean) = updateSkyImagery { skyImagery ->
        val current = skyImagery.off.orEmpty().filterNot { it == name }
        // The stored set is the turned-off one: disabling appends the name, never twice.
        val updated = if (enabled) current else current + name
        skyImagery.copy(off = updated.takeIf { it.isNotEmpty() })
    }

    /** The survey tiles' disk cap, in bytes. */
    fun setTileCacheCap(bytes: Long) = updateSkyImagery { it.copy(tileCacheCapBytes = bytes) }

    /** The deep-zoom tiles' disk cap, in bytes. */
    fun setDeepZoomCap(bytes: Long) = updateSkyImagery { it.copy(deepZoomCapBytes = bytes) }

    /**
     * Saves or removes one user-added source. A null [survey] removes the entry named
     * [previousName]; otherwise it replaces that entry, or is appended if there is none.
     */
    fun setSkySurvey(previousName: String, survey: AddedSkySurvey?) = updateSkyImagery { skyImagery ->
        val current = skyImagery.added.orEmpty()
        val updated = when {
            survey == null -> current.filterNot { it.id == previousName }
            // Every entry with previousName is replaced in place, so a rename keeps its position.
            current.any { it.id == previousName } ->
                current.map { if (it.id == previousName) survey else it }
            else -> current + survey
        }
        skyImagery.copy(added = updated.takeIf { it.isNotEmpty() })
    }

    /**
     * Saves the imaging-system settings. Blank strings are stored as null, and the working root
     * together with the non-blank [extraWorkingRoots] is added to the working-root history.
     */
    fun setImagingSystemProfile(
        pixinsightDir: String?,
        nightFolder: String?,
        sirilExePath: String?,
        themeId: String?,
        byId: Map<String, ImagingSystemProcessing>,
        flatBlinkBeforeBuild: Boolean,
        workingRoot: String?,
        extraWorkingRoots: List<String>,
    ) = update { current ->
        val root = workingRoot?.takeIf(String::isNotBlank)
        // byId replaces all stored processing profiles, unlike setProcessingProfiles, which
        // merges.
        current.copy(
            pixinsightExePath = pixinsightDir?.takeIf(String::isNotBlank),
            projectsRootPath = nightFolder?.takeIf(String::isNotBlank),
            sirilExePath = sirilExePath?.takeIf(String::isNotBlank),
            workingRootPath = root,
            workingRootHistory = (
                current.workingRootHistory +
                    extraWorkingRoots.filter(String::isNotBlank) +
                    listOfNotNull(root)
                ).distinct(),
            calibrationEngine = themeId?.takeIf(String::isNotBlank),
            offerFlatBlinkBeforeBuild = flatBlinkBeforeBuild,
            processingBySystem = byId,
        )
    }

    /**
     * Stores the processing profiles only, merged with the stored ones (a stored entry wins for the
     * same key), and marks the profiles as migrated.
     */
    fun setProcessingProfiles(byId: Map<String, ImagingSystemProcessing>) =
        update { current ->
            current.copy(processingBySystem = byId + current.processingBySystem, processingMigrated = true)
        }

    /** Marks the processing profiles as migrated without touching any stored value. */
    fun markMigrated() = update { if (it.processingMigrated) it else it.copy(processingMigrated = true) }

    /**
     * Copies the preferences file beside itself before it is re-keyed, once: an existing backup is
     * never overwritten.
     *
     * Returns null when there is nothing to stop the write — no file, a backup already present, or
     * a successful copy — and a message when a backup was wanted and could not be made.
     */
    fun backupBeforeRekey(): String? {
        val path = preferencesPath()
        // No file means there is nothing to back up, which is not an error.
        if (!Files.exists(path)) return null
        val backup = path.resolveSibling("${path.fileName}.pre-system-ids.bak")
        if (Files.exists(backup)) return null
        return try {
            Files.copy(path, backup)
            null
        } catch (e: FileAlreadyExistsException) {
            null
        } catch (e: IOException) {
            "could not back up ${path.fileName} before re-keying it (${e.message ?: e.javaClass.simpleName})"
        }
    }

    fun setRemoteServer(
        address: String?,
        port: Int?,
        token: String?,
        serveAtLaunch: Boolean,
        defaultPort: String,
    ) {
        val hostId = defaultPort
        update {
            val server = RemoteServerPreferences(
                bindAddress = address?.takeIf { s -> s.isNotBlank() },
                port = port,
                token = token?.takeIf { s -> s.isNotBlank() },
                serveAtLaunch = serveAtLaunch,
            )
            it.copy(
                remoteServerByHost = if (server.isEmpty()) {
                    it.remoteServerByHost - hostId
                } else {
                    it.remoteServerByHost + (hostId to server)
                },
            )
        }
    }

    fun setRemotePeers(peers: List<RemotePeerPreferences>) {
        update { it.copy(remotePeers = peers) }
    }

    fun setNotificationChannels(
        enabled: Boolean,
        replayedArchives: List<String>,
        telegram: TelegramPreferences?,
        pushover: PushoverPreferences?,
    ): NotificationPreferences? {
        val notifications = NotificationPreferences(
            enabled = enabled,
            steps = replayedArchives,
            telegram = telegram,
            pushover = pushover,
        )
        update { it.copy(notifications = notifications) }
        // This is re-read from disk, so it reflects what was stored. If the write was skipped or
        // failed, it will not match the values passed in.
        return load().notifications
    }

    fun setTemperatureTarget(bounds: WindowBounds?, maximized: Boolean) {
        update {
            it.copy(
                windowMaximized = maximized,
                windowX = bounds?.x ?: it.windowX,
                windowY = bounds?.y ?: it.windowY,
                windowWidth = bounds?.width ?: it.windowWidth,
                windowHeight = bounds?.height ?: it.windowHeight,
            )
        }
    }

    fun setStackingGroups(groupPaths: List<String>, activeIndex: Int) {
        // activeIndex is stored as given, without a check against groupPaths.
        update { it.copy(openFiles = groupPaths, activeFileIndex = activeIndex) }
    }

    /**
     * Enabling stores null, not true; only disabling writes an explicit value.
     */
    fun setRemoteEnabled(value: Boolean) = update { it.copy(checkForUpdates = if (value) null else false) }

    fun setLastSaved(value: Instant) = update { it.copy(lastUpdateCheckUtc = value.toString()) }

    fun setObserverText(value: String?) = update { it.copy(skippedUpdateVersion = value?.ifBlank { null }) }

    /** Sets, or with null clears, the PHD2 log folder kept for imaging system [systemId]. */
    fun setStoreFolder(systemId: String, folder: String?) = update {
        it.copy(phd2LogsBySystem = if (folder == null) it.phd2LogsBySystem - systemId else it.phd2LogsBySystem + (systemId to folder))
    }

    /** The byte-order mark a Windows editor leaves at the head of the file; not JSON. */
    private const val BYTE_ORDER_MARK = "\uFEFF"
}
