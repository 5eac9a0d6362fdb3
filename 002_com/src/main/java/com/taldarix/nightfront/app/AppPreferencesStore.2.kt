/*
 * Keeps the app's preferences in one JSON file under the user's config directory, reading and
 * changing them through a single object. Reads fall back to defaults, or to a one-file session
 * built from last_session.txt when no preferences file exists yet. Every setter funnels into a
 * read-modify-write cycle guarded by one mutex, which rereads the file, applies a copy() transform
 * and rewrites the whole file. A file that cannot be read is never overwritten, and a file that
 * cannot be parsed is renamed aside first. Problems are kept in lastError and echoed to stderr,
 * after secrets have been masked.
 */
package com.taldarix.nightfront.app

import com.taldarix.nightfront.notify.Redactor
import com.taldarix.nightfront.processing.ValueHolder
import com.taldarix.nightfront.skymap.AddedSkySurvey
import com.taldarix.nightfront.skymap.SkyImageryPreferences
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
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
import kotlin.text.Regex

object AppPreferencesStore {

    /**
     * encodeDefaults makes every field appear in the written file, even ones still at their
     * default values.
     */
    private val jsonWriter = Json {
        prettyPrint = true
        encodeDefaults = true
    }
    /**
     * ignoreUnknownKeys and isLenient let a file with extra keys or loose syntax still parse,
     * instead of being treated as corrupt and moved aside.
     */
    private val jsonReader = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }

    /**
     * Serialises the read-modify-write cycles in this process. A coroutine Mutex is not reentrant,
     * so a transform run under it must not call another update method here, or it will deadlock.
     */
    private val writeLock = Mutex()

    /**
     * Only setLastError assigns this and nothing clears it, so a message from an earlier failure
     * can still be returned after later reads succeed.
     */
    @Volatile
    private var lastError: String? = null

    /**
     * Case-insensitive key=value or key: value pairs for apikey or session, with optional quotes.
     * For example, Session='ab-12' becomes Session=<redacted>, because group 1 keeps the key as
     * written.
     */
    private val secretPattern =
        Regex("""(?i)\b(apikey|session)\b["']?\s*[:=]\s*["']?[\w-]+["']?""")
    /**
     * Any single-quoted run of 12 or more characters is masked whole, whatever key it belongs to.
     */
    private val quotedTokenPattern = Regex("'[^']{12,}'")

    /**
     * Adapts this store to ValueHolder: reads go through load(), and writes go through
     * setSystemId, which skips unchanged values.
     */
    private val systemIdHolder: ValueHolder =
        object : ValueHolder() {
            override fun get(): String? = load().pixinsightExePath

            override fun set(value: String) = setSystemId(value)
        }

    /**
     * Rebuilt from the user.home property on every access rather than cached.
     */
    val preferencesPath: Path
        get() = Path.of(System.getProperty("user.home"), ".config", "nightfront", "preferences.json")

    private val lastSessionPath: Path
        get() = Path.of(System.getProperty("user.home"), ".config", "nightfront", "last_session.txt")

    fun getLastError(): String? = lastError

    /**
     * Never throws: a missing file yields the last-session data, and an unreadable or unparseable
     * file or any exception yields defaults. Callers that need to tell these cases apart use
     * tryLoad.
     */
    fun load(): AppPreferencesData =
        runCatching {
            val path = preferencesPath
            if (Files.exists(path)) {
                (readExisting(path) as? ReadResult.Parsed)?.data ?: AppPreferencesData()
            } else {
                loadLastSession()
            }
        }.getOrElse { AppPreferencesData() }

    /**
     * Unlike load, reports an unreadable file or a thrown exception as LoadFailure. A corrupt file
     * that was moved aside still counts as Loaded with defaults.
     */
    fun tryLoad(): PreferencesLoadResult =
        try {
            val path = preferencesPath
            if (!Files.exists(path)) {
                PreferencesLoadResult.Loaded(loadLastSession())
            } else {
                when (val result = readExisting(path)) {
                    is ReadResult.Parsed -> PreferencesLoadResult.Loaded(result.data)
                    ReadResult.Unreadable ->
                        PreferencesLoadResult.LoadFailure(lastError ?: "preferences.json could not be read")
                }
            }
        } catch (failure: Exception) {
            PreferencesLoadResult.LoadFailure(
                "preferences.json could not be read (" +
                    "${failure::class.simpleName}: ${failure.message})",
            )
        }

    /**
     * Reads and parses the preferences file. A file that cannot be read is left untouched; a file that
     * cannot be parsed is moved aside so that the defaults can be used.
     */
    private fun readExisting(path: Path): ReadResult {
        // Returning here leaves the file in place, and the Unreadable result makes every writer
        // below skip its write.
        val text = runCatching { path.readText() }.getOrElse { failure ->
            setLastError(
                "preferences.json could not be read (${failure::class.simpleName}: ${failure.message}); " +
                    "it has been left exactly as it is and nothing will be written over it this session",
            )
            return ReadResult.Unreadable
        }
        // A leading byte-order mark is stripped so that it does not make the decoder reject the
        // file.
        val parsed = runCatching { jsonReader.decodeFromString<AppPreferencesData>(text.removePrefix(BOM)) }
        if (parsed.isSuccess) {
            return ReadResult.Parsed(parsed.getOrThrow())
        }
        val failure = parsed.exceptionOrNull()
        if (failure != null) {
            // The file is renamed before defaults are returned, so the next write creates a fresh
            // file and the broken content survives under the backup name.
            val backup = moveCorruptAside(path)
            if (backup == null) {
                setLastError(
                    "preferences.json could not be parsed (${describeError(failure)}) AND could not be " +
                        "moved aside; it has been left alone rather than overwritten",
                )
                return ReadResult.Unreadable
            }
            setLastError(
                "preferences.json could not be parsed (${describeError(failure)}); the file has been kept " +
                    "as $backup and this session starts from the defaults",
            )
        }
        return ReadResult.Parsed(AppPreferencesData())
    }

    /**
     * Builds a one-line, masked message. The text from "JSON input:" onward is dropped, then
     * quoted tokens and apikey/session values are replaced, and finally the Redactor is applied.
     */
    fun describeError(failure: Throwable): String {
        val raw = failure.message ?: failure::class.simpleName ?: "error"
        val firstLine = raw.substringBefore("JSON input:").trim()
        return firstLine
            .replace(quotedTokenPattern, "'<redacted>'")
            .replace(secretPattern) { "${it.groupValues[1]}=<redacted>" }
            .let { Redactor.fromEnvironment().redact(it) }
    }

    /**
     * The backup name is the original name plus .corrupt- and a UTC yyyyMMdd-HHmmss stamp. On a
     * clash, -2, -3 and so on are appended until the name is free. Only the file name is returned,
     * or null if anything fails.
     */
    private fun moveCorruptAside(path: Path): String? =
        runCatching {
            val stamp = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")
                .withZone(ZoneOffset.UTC)
                .format(Instant.now())
            var backup = path.resolveSibling("${path.fileName}.corrupt-$stamp")
            var suffix = 2
            while (Files.exists(backup)) {
                backup = path.resolveSibling("${path.fileName}.corrupt-$stamp-${suffix++}")
            }
            Files.move(path, backup)
            backup.fileName.toString()
        }.getOrNull()

    private fun setLastError(message: String) {
        lastError = message
        // Printing is wrapped so that a failing stderr cannot turn error reporting into a thrown
        // exception.
        runCatching { System.err.println("NightFront: $message") }
    }

    /**
     * Expects last_session.txt to hold one path. That path becomes the only open and recent file,
     * with index 0 and its parent as lastConfigDir. A missing, blank or stale path gives defaults.
     */
    private fun loadLastSession(): AppPreferencesData {
        val path = lastSessionPath
        if (!Files.exists(path)) return AppPreferencesData()
        val lastFilePath = path.readText().trim()
        if (lastFilePath.isBlank()) return AppPreferencesData()
        val file = File(lastFilePath)
        if (!file.exists()) return AppPreferencesData()
        return AppPreferencesData(
            openFiles = listOf(file.absolutePath),
            activeFileIndex = 0,
            recentFiles = listOf(file.absolutePath),
            lastConfigDir = file.parent,
        )
    }

    private fun writePreferences(data: AppPreferencesData) {
        val path = preferencesPath
        path.parent?.let { Files.createDirectories(it) }
        // Serialises the full data and replaces the whole file contents, so the lock above is what
        // keeps concurrent setters from losing each other's changes.
        path.writeText(jsonWriter.encodeToString(data))
    }

    /**
     * Failures here are swallowed silently, so callers get no signal. rewritePreferences is the
     * variant that reports the outcome.
     */
    private fun updatePreferences(update: AppPreferencesData.() -> AppPreferencesData) {
        runCatching {
            runBlocking {
                writeLock.withLock {
                    val path = preferencesPath
                    val current =
                        if (Files.exists(path)) {
                            when (val result = readExisting(path)) {
                                is ReadResult.Parsed -> result.data
                                // An unreadable file is never overwritten.
                                ReadResult.Unreadable -> return@withLock
                            }
                        } else {
                            // With no file present, load() seeds the first write from
                            // last_session.txt, so that session is persisted on the first change.
                            load()
                        }
                    writePreferences(current.update())
                }
            }
        }
    }

    /**
     * Moves the path to the front, removes duplicates and keeps 10 entries. For example, [a, b, c]
     * plus b gives [b, a, c].
     */
    fun addRecentFile(file: File) = updatePreferences {
        val path = file.absolutePath
        copy(
            lastConfigDir = file.parent,
            recentFiles = (listOf(path) + recentFiles.filter { it != path }).take(10),
        )
    }

    fun setLastImageFile(file: File) = updatePreferences {
        val path = file.absolutePath
        copy(lastImagePath = path)
    }

    fun setLastCalibrationFile(file: File) = updatePreferences {
        val path = file.absolutePath
        copy(lastCalibrationPath = path)
    }

    fun setLastOutputFile(file: File) = updatePreferences {
        val path = file.absolutePath
        copy(lastOutputPath = path)
    }

    fun setAutoStretch(value: Boolean) = updatePreferences { copy(autoStretch = value) }

    fun setDarkTheme(value: Boolean) = updatePreferences { copy(darkTheme = value) }

    fun setSessionName(value: String) = updatePreferences { copy(sessionName = value) }

    fun setObserverName(value: String) = updatePreferences { copy(observerName = value) }

    fun setSiteName(value: String?) = updatePreferences { copy(siteName = value?.trim()?.ifEmpty { null }) }

    /**
     * Compares against the stored value first, so that setting the same trimmed value causes no
     * write. A blank value is stored as null.
     */
    fun setSystemId(value: String?) {
        val newValue = value?.trim()?.ifEmpty { null }
        val existing = load()
        if (existing.pixinsightExePath == newValue) return
        updatePreferences { copy(pixinsightExePath = newValue) }
    }

    fun getSystemIdHolder(): ValueHolder = systemIdHolder

    /**
     * Unlike the site name, this value is not trimmed: only an all-blank string becomes null.
     */
    fun setCameraName(value: String?) = updatePreferences { copy(cameraName = value?.ifBlank { null }) }

    /**
     * A non-blank trimmed name is wrapped in AstrometryNetPreferences, and a blank one clears that
     * field.
     */
    fun setMountName(value: String?) = updatePreferences {
        copy(astrometryNet = value?.trim()?.ifEmpty { null }?.let { AstrometryNetPreferences(it) })
    }

    fun setFilterName(value: String?) = updatePreferences { copy(filterName = value?.ifBlank { null }) }

    fun setFocuserName(value: String?) = updatePreferences { copy(focuserName = value?.ifBlank { null }) }

    /** Stores a trimmed value under [key], or removes the key when the value is empty. */
    fun setStringSetting(key: String, value: String?) = updatePreferences {
        val cleaned = value?.trim()?.ifEmpty { null }
        copy(
            stringSettings =
                if (cleaned == null) stringSettings - key else stringSettings + (key to cleaned),
        )
    }

    /**
     * true is stored as null and false as false, so only the disabled state is written explicitly.
     */
    fun setRemoteEnabled(value: Boolean) = updatePreferences { copy(remoteEnabled = if (value) null else false) }

    fun setLastSaved(value: Instant) = updatePreferences { copy(lastSaved = value.toString()) }

    fun setGuiderName(value: String?) = updatePreferences { copy(guiderName = value?.ifBlank { null }) }

    /** Applies [transform] to the sky imagery preferences; an empty result is stored as null. */
    private fun updateSkyImagery(transform: (SkyImageryPreferences) -> SkyImageryPreferences) =
        updatePreferences {
            val updated = transform(skyImagery ?: SkyImageryPreferences())
            copy(skyImagery = if (!updated.isEmpty()) updated else null)
        }

    fun setSkyImageryName(value: String?) =
        updateSkyImagery {
            val cleaned = value?.ifBlank { null }
            withName(cleaned, it)
        }

    /**
     * Removes every occurrence of the name before appending, so enabling moves the survey to the
     * end of the list. An empty list is stored as null.
     */
    fun setSkySurveyEnabled(name: String, enabled: Boolean) =
        updateSkyImagery { preferences ->
            val others = (preferences.enabledSurveys ?: emptyList()).filter { it != name }
            val updated = if (enabled) others + name else others
            preferences.copy(enabledSurveys = updated.takeIf { it.isNotEmpty() })
        }

    /**
     * A null survey deletes the entry with that id, an existing id is replaced in place keeping
     * its position, and anything else is appended.
     */
    fun addSkySurvey(name: String, survey: AddedSkySurvey?) =
        updateSkyImagery { preferences ->
            val current = preferences.addedSurveys ?: emptyList()
            val updated =
                when {
                    survey == null -> current.filter { it.id != name }
                    current.any { it.id == name } -> current.map { if (it.id == name) survey else it }
                    else -> current + survey
                }
            preferences.copy(addedSurveys = updated.takeIf { it.isNotEmpty() })
        }

    /**
     * Zero or negative ages are stored as null, which clears the setting.
     */
    fun setSkyImageryMaxAge(value: Long?) =
        updateSkyImagery { withMaxAge(value?.takeIf { age -> age > 0L }, it) }

    fun setSkyImageryCacheSize(value: Long?) =
        updateSkyImagery { withCacheSize(value?.takeIf { size -> size > 0L }, it) }

    /**
     * Blank strings become null. The history keeps the stored entries first, then the new
     * non-blank ones, then the root, and distinct() keeps each first occurrence.
     */
    fun saveProcessingSettings(
        input: String?,
        output: String?,
        calibration: String?,
        profile: String?,
        systems: Map<String, ImagingSystemProcessing>,
        enabled: Boolean,
        workingRootPath: String?,
        history: List<String>,
    ) = updatePreferences {
        val root = workingRootPath?.ifBlank { null }
        copy(
            processingInput = input?.ifBlank { null },
            processingOutput = output?.ifBlank { null },
            processingCalibration = calibration?.ifBlank { null },
            workingRoot = root,
            workingRootHistory =
                (workingRootHistory + history.filter { it.isNotBlank() } + listOfNotNull(root)).distinct(),
            processingProfile = profile?.ifBlank { null },
            processingEnabled = enabled,
            processingBySystem = systems,
        )
    }

    fun setImagingSystems(systems: Map<String, ImagingSystemProcessing>) =
        updatePreferences {
            // Entries already stored win over the given ones.
            copy(
                processingBySystem = systems + processingBySystem,
                processingMigrated = true,
            )
        }

    fun markProcessingMigrated() = updatePreferences { markMigrated() }

    /**
     * Returns the same instance when the flag is already set.
     */
    private fun AppPreferencesData.markMigrated(): AppPreferencesData =
        if (processingMigrated) this else copy(processingMigrated = true)

    /** Copies the preferences file once before it is re-keyed; returns an error message or null. */
    fun backupBeforeRekey(): String? {
        val path = preferencesPath
        if (!Files.exists(path)) return null
        val backup = path.resolveSibling("${path.fileName}.pre-system-ids.bak")
        if (Files.exists(backup)) return null
        return try {
            Files.copy(path, backup)
            null
        } catch (failure: FileAlreadyExistsException) {
            null
        } catch (failure: IOException) {
            "could not back up ${path.fileName} before re-keying it (" +
                "${failure.message ?: failure.javaClass.simpleName})"
        }
    }

    fun setRemoteServer(
        host: String?,
        port: Int?,
        token: String?,
        serveAtLaunch: Boolean,
        presetName: String,
    ) = updatePreferences {
        // Blank host and token become null. A server for which isEmpty() reports true removes that
        // preset instead of storing it.
        val server = RemoteServerPreferences(
            host?.ifBlank { null },
            port,
            token?.ifBlank { null },
            serveAtLaunch,
        )
        copy(
            remoteServerByHost =
                if (server.isEmpty()) {
                    remoteServerByHost - presetName
                } else {
                    remoteServerByHost + (presetName to server)
                },
        )
    }

    fun setRemotePeers(peers: List<RemotePeerPreferences>) =
        updatePreferences { copy(remotePeers = peers) }

    fun setNotifications(
        enabled: Boolean,
        events: List<String>,
        telegram: TelegramPreferences?,
        pushover: PushoverPreferences?,
    ): NotificationPreferences? {
        val preferences = NotificationPreferences(enabled, events, telegram, pushover)
        updatePreferences { copy(notifications = preferences) }
        // Returns what is read back from disk, not the argument, so a skipped or failed write
        // shows up as the previous or default value.
        return load().notifications
    }

    /**
     * With null levels, the stored region is kept and only the enabled flag changes.
     */
    fun setStretchLevels(levels: StretchRegion?, enabled: Boolean) = updatePreferences {
        copy(
            stretchRegionEnabled = enabled,
            stretchOriginX = levels?.originX ?: stretchOriginX,
            stretchOriginY = levels?.originY ?: stretchOriginY,
            stretchWidth = levels?.width ?: stretchWidth,
            stretchHeight = levels?.height ?: stretchHeight,
        )
    }

    /**
     * activeIndex is stored as given, without checking it against the size of the files list.
     */
    fun setOpenFiles(files: List<String>, activeIndex: Int) =
        updatePreferences { copy(openFiles = files, activeFileIndex = activeIndex) }

    /** Applies [transform] to the stored preferences under the write lock and reports the outcome. */
    fun rewritePreferences(transform: (AppPreferencesData) -> AppPreferencesData): WriteResult =
        try {
            runBlocking {
                writeLock.withLock {
                    val path = preferencesPath
                    val current =
                        if (Files.exists(path)) {
                            when (val result = readExisting(path)) {
                                is ReadResult.Parsed -> result.data
                                ReadResult.Unreadable ->
                                    return@withLock WriteResult.NotReadable(
                                        getLastError() ?: "preferences.json could not be read",
                                    )
                            }
                        } else {
                            AppPreferencesData()
                        }
                    writePreferences(transform(current))
                    // This path never makes a backup, so Written always carries null here.
                    WriteResult.Written(null)
                }
            }
        } catch (failure: Exception) {
            WriteResult.Failed(failure.message ?: failure.javaClass.simpleName)
        }

    private fun withName(name: String?, current: SkyImageryPreferences): SkyImageryPreferences =
        current.copy(name = name)

    private fun withMaxAge(value: Long?, current: SkyImageryPreferences): SkyImageryPreferences =
        current.copy(maxAgeMs = value)

    private fun withCacheSize(value: Long?, current: SkyImageryPreferences): SkyImageryPreferences =
        current.copy(cacheSizeBytes = value)

    /**
     * Outcome of rewritePreferences. NotReadable means the file was left untouched, and Failed
     * carries the exception message.
     */
    sealed interface WriteResult {
        data class Written(val backup: Path?) : WriteResult

        data class NotReadable(val reason: String) : WriteResult

        data class Failed(val reason: String) : WriteResult
    }

    /**
     * Returned by tryLoad, so callers can tell defaults chosen after a failure from data actually
     * read.
     */
    sealed interface PreferencesLoadResult {
        class Loaded(val data: AppPreferencesData) : PreferencesLoadResult

        class LoadFailure(val reason: String) : PreferencesLoadResult
    }

    /**
     * Parsed may hold defaults after a corrupt file was moved aside. Unreadable means the file is
     * still in place and must not be written.
     */
    private sealed interface ReadResult {
        class Parsed(val data: AppPreferencesData) : ReadResult

        data object Unreadable : ReadResult
    }
}

private const val BOM = "\uFEFF"
