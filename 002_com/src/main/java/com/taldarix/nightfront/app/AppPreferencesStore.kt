package com.taldarix.nightfront.app

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Reads and writes the launcher-local preferences file. Every write is read-modify-write under [writeLock]:
 * take the latest file, apply the change, write the whole object, so concurrent writers never drop each
 * other's keys.
 */
object AppPreferencesStore {
    /** Serialises every preferences write process-wide. */
    private val writeLock: Mutex = Mutex()

    /**
     * Resolved on every access rather than cached, so each read and write uses whatever
     * AppPreferencesPath.default() returns at that moment.
     */
    val preferencesPath: Path get() = AppPreferencesPath.default()

    /**
     * Read the file — a missing file is a valid empty document (the first-run default, not an error); a present
     * but unreadable/corrupt file *is* an error, and callers that write leave it untouched rather than
     * overwriting it.
     */
    fun read(): ReadResult {
        val path = preferencesPath
        return if (Files.exists(path)) readPreferences(path) else ReadResult.Parsed(AppPreferencesData())
    }

    /**
     * Merge an import into the current file: apply [transform] to what is on disk, copy an existing file to a
     * `preferences.before-import-<UTC timestamp>.json` backup beside it, then write the result. An unreadable
     * file is never overwritten.
     */
    fun importPreferences(transform: (AppPreferencesData) -> AppPreferencesData): ImportResult = runBlocking {
        writeLock.withLock {
            val path = preferencesPath
            // Re-read inside the lock so the transform sees the latest file, including keys
            // another writer saved after the caller last read.
            val current = if (Files.exists(path)) readPreferences(path) else ReadResult.Parsed(AppPreferencesData())
            if (current !is ReadResult.Parsed) {
                return@withLock ImportResult.Unreadable(lastReadError ?: "preferences.json could not be read")
            }
            // A throwing transform ends the import before any backup or write, so the file on disk
            // stays exactly as it was.
            val merged = try {
                transform(current.data)
            } catch (e: Exception) {
                // Only the first line of the message is kept, so the reason stays one line; a null
                // message falls back to the exception's class name.
                val reason = e.message?.lineSequence()?.firstOrNull() ?: e.javaClass.simpleName
                return@withLock ImportResult.Failed("the import could not be merged ($reason)")
            }
            // With no existing file there is nothing to back up, and Imported carries a null
            // backup path.
            val backup: Path? = if (Files.exists(path)) {
                // UTC stamp at one-second resolution, so two imports in the same second produce
                // the same name; the loop below resolves that.
                val stamp = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss").withZone(ZoneOffset.UTC).format(Instant.now())
                var candidate = path.resolveSibling("preferences.before-import-$stamp.json")
                var suffix = 2
                // Never overwrite an earlier backup taken within the same second.
                while (Files.exists(candidate)) {
                    // Collisions become <stamp>-2, then <stamp>-3, and so on.
                    candidate = path.resolveSibling("preferences.before-import-$stamp-${suffix++}.json")
                }
                try {
                    // Files.copy without options fails if the target exists; the loop above
                    // ensures it does not. A failed copy aborts the import, so nothing is written
                    // without a backup.
                    Files.copy(path, candidate)
                } catch (e: IOException) {
                    return@withLock ImportResult.Failed(
                        "preferences.json could not be backed up (${e.message ?: e.javaClass.simpleName})",
                    )
                }
                candidate
            } else {
                null
            }
            try {
                writePreferences(merged)
            } catch (e: Exception) {
                return@withLock ImportResult.Failed(
                    "preferences.json could not be written (${e.message ?: e.javaClass.simpleName})",
                )
            }
            ImportResult.Imported(backup)
        }
    }

    /**
     * Apply [transform] to the latest file contents and write the result. An unreadable file is left untouched,
     * and a failed write is dropped silently.
     */
    private fun applyPreferencesUpdate(transform: (AppPreferencesData) -> AppPreferencesData) {
        // Blocks the calling thread until the write finishes, and shares writeLock with
        // importPreferences, so the two never interleave.
        runBlocking {
            writeLock.withLock {
                val path = preferencesPath
                val current = if (Files.exists(path)) readPreferences(path) else ReadResult.Parsed(AppPreferencesData())
                if (current is ReadResult.Parsed) {
                    // Failures of both the transform and the write are swallowed here.
                    runCatching { writePreferences(transform(current.data)) }
                }
            }
        }
    }

    /**
     * Clear the run-edit overlay. Like every write here it is a no-op against an unreadable file.
     */
    @Synchronized
    fun clearRunEdits() = applyPreferencesUpdate { it.copy(runEdits = null) }

    /** Persist a run-trigger choice — the last trigger kind, the chosen rig checkboxes, the active rig and
     *  location, and a Project's config path to remember. Non-null [name] is the path to remember; null leaves
     *  the field untouched, as null [rigNames] leaves the rig checkboxes untouched. Like every write here it is a
     *  no-op against an unreadable file. */
    @Synchronized
    fun rememberTrigger(
        kind: TriggerKind,
        rigNames: List<String>? = null,
        activeRig: String? = null,
        activeLocationName: String? = null,
        name: String? = null,
    ) = applyPreferencesUpdate {
        // The fingerprint is stored together with the rig choice it was computed from. Null = no active rig.
        val fingerprint = activeRig?.let { RigChoice.rigFingerprint(it, rigNames ?: emptyList()) }
        // activeRig and activeLocationName are always overwritten, so null clears them, unlike
        // chosenRigs and savedConfigPath.
        it.copy(
            lastTrigger = kind,
            chosenRigs = rigNames ?: it.chosenRigs,
            activeRig = activeRig,
            activeLocationName = activeLocationName,
            activeRigFingerprint = fingerprint,
            savedConfigPath = name ?: it.savedConfigPath,
        )
    }
}
