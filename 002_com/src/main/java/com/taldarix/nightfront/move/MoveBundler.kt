/*
 * Assembles a migration zip from the preferences, sites and blink drafts in the home folder, the
 * requested configs with their sidecars and night-log excerpts, and the sky gallery, and adds a
 * manifest that describes them. buildBundle gathers everything into an ordered entry list through
 * addEntry, which validates names and drops repeats. Alongside, a MoveRootRegistry collects the
 * named and numbered folder roots that the manifest records and that give each config its
 * `configs/<n>/` prefix. Secret strings removed while sanitizing are pooled into one set, which
 * writeBundle uses to rewrite text entries as it streams them into a `.tmp` sibling. manifest.json
 * goes last, and the finished file is then moved over the target.
 */
package com.taldarix.nightfront.move

import com.taldarix.nightfront.app.AppPreferencesData
import com.taldarix.nightfront.app.AppPreferencesStore
import com.taldarix.nightfront.app.PlanVariantStore
import com.taldarix.nightfront.app.PlanFileStore
import com.taldarix.nightfront.forecast.ForecastHistory
import com.taldarix.nightfront.ninalog.FilterOffsetsReporter
import com.taldarix.nightfront.ninalog.OverheadLedger2
import com.taldarix.nightfront.processing.AppBundles
import com.taldarix.nightfront.processing.BlinkDraftStore
import com.taldarix.nightfront.processing.ProjectsRoot
import com.taldarix.nightfront.processing.RigIdentity
import com.taldarix.nightfront.processing.listFolders
import com.taldarix.nightfront.skymap.DigestTools
import com.taldarix.nightfront.skymap.GalleryEntry
import com.taldarix.nightfront.skymap.GalleryStore
import com.taldarix.nightfront.store.SharedStore
import java.io.IOException
import java.io.InputStream
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.BasicFileAttributes
import java.security.MessageDigest
import java.util.zip.Deflater
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.io.path.absolute
import kotlin.io.path.exists
import kotlin.io.path.fileSize
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlin.io.path.name
import kotlin.io.path.nameWithoutExtension
import kotlin.io.path.readBytes
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Builds the move bundle: a zip of the preferences, the configs with their sidecars, and a manifest. */
object MoveBundler {

    /**
     * Pairs a zip entry name with its source; entries are written in the order they were added.
     */
    private class BundleEntry(val path: String, val content: BundleContent)

    /**
     * Thrown inside the zip loop so that `use` closes the stream before writeBundle deletes the
     * temporary file and reports Cancelled.
     */
    private class BundleCancelledException : Exception()

    /** What an entry is made from: bytes in memory, or a file read while the zip is written. */
    private sealed interface BundleContent {
        /**
         * Content already held in memory, such as sanitized configs and store exports; it still
         * passes through redactBytes when written.
         */
        class BytesContent(val bytes: ByteArray) : BundleContent

        /**
         * A file on disk that is opened only when the zip is written, so large files are not held
         * in memory; `maskable` lets a text file be read whole and rewritten when secrets were
         * removed.
         */
        class FileContent(val path: Path, val maskable: Boolean) : BundleContent
    }

    /**
     * Extensions of the entries treated as text: they are compressed, and rewritten when secrets
     * were removed.
     */
    private val TEXT_EXTENSIONS = setOf("json", "jsonl", "txt", "log", "csv", "xml", "md")

    /** `~/.config/nightfront` for this user. */
    fun configDir(): Path =
        Path.of(System.getProperty("user.home"), ".config", "nightfront")

    /** Builds the bundle, or refuses when the preferences or the opted-in gallery cannot be read in full. */
    fun buildBundle(request: ExportRequest): ExportResult {
        // Notes start from those the request already carries; every later problem is appended here
        // and ends up in the manifest's notCarried list.
        val notes = request.notes.toMutableList()
        val stripped = mutableListOf<StrippedSecret>()
        val removedSecrets = mutableSetOf<String>()
        val entries = mutableListOf<BundleEntry>()
        // seenEntries holds every accepted entry name, so a second entry with the same name is
        // dropped.
        val seenEntries = mutableSetOf<String>()

        // Unreadable preferences refuse the export outright.
        val pref_json: JsonObject
        // A missing preferences.json is treated as an empty object and the export goes on. A file
        // that is present but cannot be read, or is not a JSON object, refuses the export.
        if (request.home.resolve("preferences.json").exists()) {
            val bytes = try {
                request.home.resolve("preferences.json").readBytes()
            } catch (error: IOException) {
                return ExportResult.Refused(
                    "preferences.json could not be read (${error::class.java.simpleName}). Nothing was written.",
                )
            }
            pref_json = ConfigSanitizer.parseJsonObject(bytes)
                ?: return ExportResult.Refused(
                    "preferences.json could not be read as JSON. Nothing was written.",
                )
        } else {
            pref_json = JsonObject(emptyMap())
        }
        // Decoding into AppPreferencesData is a second check, and any failure refuses. The raw
        // pref_json is kept as well because carryOver filters the JSON itself rather than the
        // typed data.
        val prefs: AppPreferencesData = try {
            MoveSupport.prefsJson.decodeFromJsonElement(AppPreferencesData.serializer(), pref_json)
        } catch (error: Exception) {
            return ExportResult.Refused(
                "preferences.json could not be read (${AppPreferencesStore.describeError(error)}). Nothing was written.",
            )
        }

        // What carryOver strips and the secret strings it removed feed the manifest and the later
        // masking, and the keys it would not carry become notes.
        val carried = PreferenceImporter.carryOver(pref_json, request.includeSecrets, request.displayNames)
        stripped += carried.stripped
        removedSecrets += carried.removedSecrets
        notes += carried.notCarried
        // Local shorthand that binds the shared lists. A rejected name becomes a note, while a
        // repeated name is dropped without one, so the first entry under a name wins.
        fun add(path: String, content: BundleContent, label: String) {
            addEntry(notes, seenEntries, entries, path, content, label)
        }
        // Added first, so the carried preferences are the first entry in the zip.
        add(
            "prefs/preferences.json",
            BundleContent.BytesContent(
                MoveSupport.manifestJson.encodeToString(JsonObject.serializer(), carried.json).toByteArray(),
            ),
            "preferences.json",
        )
        val sitesPath = request.home.resolve("sites.json")
        // sites.json is optional. A read failure becomes a Stripped with null bytes and a note, so
        // the export continues without the file.
        if (sitesPath.isRegularFile()) {
            val sites = try {
                ConfigSanitizer.sanitizeSites(sitesPath.readBytes(), request.includeSecrets)
            } catch (_: IOException) {
                ConfigSanitizer.Stripped(
                    null,
                    emptyList(),
                    emptySet(),
                    "sites.json could not be read, so it was not carried.",
                )
            }
            stripped += sites.stripped
            removedSecrets += sites.removedSecrets
            sites.problem?.let { notes += it }
            sites.bytes?.let { add("home/sites.json", BundleContent.BytesContent(it), "sites.json") }
        }
        // Every blink draft named for a rig is carried as it is stored.
        val draftDirectory = request.home.resolve("blink-drafts")
        // Draft names that are not rig ids are skipped. A draft for which readDraftText gives null
        // is left out without a note.
        BlinkDraftStore.listDraftNames(draftDirectory)
            .filter { RigIdentity.isRigId(it) }
            .forEach { rigId ->
                val fileName = "$rigId.json"
                BlinkDraftStore.readDraftText(draftDirectory.resolve(fileName))?.let { text ->
                    add(
                        "home/blink-drafts/$fileName",
                        BundleContent.BytesContent(text.toByteArray()),
                        "The blink drafts $fileName",
                    )
                }
            }
        // The Move root table, shared by the manifest and the entry names.
        val roots = MoveRootRegistry(request.os)
        // Named roots are registered before any config folder. addRoot ignores blank paths and
        // keeps the first path given for an id.
        val projectsRoot = prefs.projectsRootPath
        projectsRoot?.let { roots.addRoot("projects", "projects", it) }
        prefs.skyGalleryDir?.let { roots.addRoot("gallery", "gallery", it) }
        prefs.workingRootPath?.let { roots.addRoot("working", "working", it) }
        // The configs, absolute and without duplicates.
        val configPaths = request.configs.map { it.absolute().normalize() }
            .distinctBy { roots.normalizeKey(it.toString()) }
        // Configs and excerpts ship under the config folder that contains them, so every config folder
        // is a numbered Move root.
        configPaths.mapNotNull { it.parent?.toString() }
            .forEach { roots.addNumberedRoot("config-folder", it) }
        // The folders of the opened and recent files are config folders too.
        (prefs.openFiles + prefs.recentFiles).mapNotNull {
            // Path.of can throw on a malformed stored string, and runCatching turns that into
            // null, so one bad recent-file entry does not stop the export. absolute() resolves
            // relative entries against the current working directory.
            runCatching { Path.of(it).absolute().parent?.toString() }.getOrNull()
        }.forEach { roots.addNumberedRoot("config-folder", it) }
        // The download folders are Move roots too.
        prefs.processingBySystem.forEach { (systemId, system) ->
            system.downloadFolder?.takeIf { it.isNotBlank() }
                ?.let { roots.addRoot("download:$systemId", "download", it) }
        }

        // A tool whose stored path is null, or for which AppBundles.findAppRoot gives null, adds
        // no executable root.
        listOf(
            "pixinsight" to prefs.pixinsightExePath,
            "siril" to prefs.sirilExePath,
            "astap" to prefs.astapExePath,
        ).forEach { (tool, path) ->
            path?.let(AppBundles::findAppRoot)?.let { roots.addRoot("executable:$tool", "executable", it) }
        }
        // Only sky imagery sources of kind "folder" become roots, with one id per source.
        prefs.skyImagery?.added.orEmpty()
            .filter { it.kind == "folder" }
            .forEach { roots.addRoot("hips:${it.id}", "hips", it.location) }
        // bundledConfigs describes every readable config in the manifest, whether it was carried
        // or not. configFolders remembers the folders of carried configs with their entry prefix,
        // for the night-log pass below.
        val bundledConfigs = mutableListOf<BundledConfig>()
        val configFolders = mutableSetOf<Pair<Path, String>>()
        // A config that cannot be read is noted and skipped entirely, with no manifest record.
        configPaths.forEach { configPath ->
            val bytes = try {
                configPath.readBytes()
            } catch (error: IOException) {
                notes += "The config $configPath could not be read, so it was not carried."
                return@forEach
            }
            // A config with no parent folder, or whose folder has no config-folder root, is
            // skipped without a note.
            val folderRootId = configPath.parent?.let { roots.findConfigFolder(it.toString()) }
                ?: return@forEach
            // Root ids have the form `config-folder:<n>`, and the number becomes the prefix. If /b
            // is the second config folder registered, /b/y.json ships as `configs/2/y.json`.
            val ordinal = folderRootId.substringAfter(':')
            val prefix = "configs/$ordinal/"
            // Parsed here only to read the imaging system fields. A config that is not a JSON
            // object gives null, and those fields stay null.
            val parsed = ConfigSanitizer.parseJsonObject(bytes)
            var carried: String? = null
            // Without includeConfigs nothing of the config is carried, but it still gets a
            // manifest record with its hash, and its entry stays null.
            if (request.includeConfigs) {
                val sanitized = ConfigSanitizer.sanitizeConfig(
                    bytes,
                    ConfigSanitizer.describeFile(configPath),
                    request.includeSecrets,
                )
                stripped += sanitized.stripped
                removedSecrets += sanitized.removedSecrets
                sanitized.problem?.let { notes += it }
                sanitized.bytes?.let {
                    val name = prefix + configPath.name
                    carried = name
                    add(name, BundleContent.BytesContent(it), "The config ${configPath.name}")
                    // Recorded only when sanitizing produced bytes, so night logs travel only
                    // beside configs that were actually carried.
                    configFolders += configPath.parent to prefix
                }
            }
            // The checksum covers the bytes read from disk before sanitizing, not the bundled
            // copy.
            bundledConfigs += BundledConfig(
                path = configPath.toString(),
                sha256 = sha256Hex(bytes),
                folderRootId = folderRootId,
                imagingSystemId = parsed?.readJsonString("imagingSystemId"),
                imagingSystemName = parsed?.readJsonString("imagingSystemName"),
                entry = carried,
            )
            // Sidecars follow only a config whose sanitized copy was added.
            carried?.let {
                val maskedSidecarNames = mutableSetOf<String>()
                // Sidecars read from the config's stores ship as content.
                val sidecars = collectSidecars(configPath, notes, maskedSidecarNames)
                // Store exports are added before the disk files. Together with the containsKey
                // check and addEntry's first-wins rule, the store's version of a name is the one
                // that ships.
                sidecars.forEach { (name, bytes) ->
                    add(prefix + name, BundleContent.BytesContent(bytes), "The sidecar $name of ${configPath.name}")
                }
                // Sidecar files on disk ship unless already carried as content or covered by a store.
                listSidecarFiles(configPath, request.walker, notes).forEach { (file, name) ->
                    if (!sidecars.containsKey(name) && name !in maskedSidecarNames) {
                        // Marked maskable, so a text sidecar is rewritten at write time when
                        // secrets were removed.
                        add(
                            prefix + name,
                            BundleContent.FileContent(file, maskable = true),
                            "The sidecar $name of ${configPath.name}",
                        )
                    }
                }
            }
        }
        // The night log excerpts beside every carried config travel with it.
        configFolders.forEach { (folder, prefix) ->
            val logs = folder.resolve("nina-logs")
            // configFolders is a set of folder and prefix pairs, so a folder holding several
            // carried configs has its logs added once.
            if (logs.isDirectory()) {
                // Excerpt names keep their path below nina-logs, joined with '/'. Unreadable parts
                // are noted and the rest is carried.
                listTree(logs, request.walker, notes).forEach { (file, name) ->
                    add(
                        prefix + "nina-logs/" + name,
                        BundleContent.FileContent(file, maskable = true),
                        "The night log excerpt $name",
                    )
                }
            }
        }
        // The Projects rigs, by rig id and folder name. An unlistable Projects root is noted.
        val rigs = projectsRoot?.let { root ->
            runCatching {
                // Folders without a valid rig id are left out. Any exception while listing or
                // reading ids empties the whole list and adds one note.
                listFolders(ProjectsRoot(Path.of(root)))
                    .mapNotNull { folder ->
                        (RigIdentity.readRigId(folder.path) as? RigIdentity.RigIdentityResult.Valid)
                            ?.let { BundledRig(it.marker.rigId, folder.name) }
                    }
            }.getOrElse {
                notes += ("The Projects root $root could not be listed, so its rigs are not " +
                    "recorded.")
                emptyList<BundledRig>()
            }
        } ?: emptyList()
        // The sky gallery: records (+ checksums) by default, the files under the opt-in.
        var gallery: BundledGallery? = null
        // A stored gallery path that is malformed, missing or not a directory counts as not found.
        val opened_gallery_dir = prefs.skyGalleryDir
            ?.let { runCatching { Path.of(it) }.getOrNull() }
            ?.takeIf { it.isDirectory() }
        val gallery_dir = opened_gallery_dir
        if (gallery_dir == null) {
            prefs.skyGalleryDir?.let {
                notes += "The Sky gallery folder $it was not found, so it was not carried."
            }
        } else {
            // If GalleryStore cannot be constructed, the gallery is recorded as not included and a
            // note gives the exception message.
            val opened_store = runCatching { GalleryStore(gallery_dir) }
            if (opened_store.isFailure) {
                val message = opened_store.exceptionOrNull()?.message ?: "unreadable"
                notes += ("The Sky gallery in $gallery_dir could not be opened ($message), so " +
                    "it was not carried.")
                gallery = BundledGallery(included = false)
            } else {
                val store = opened_store.getOrThrow()
                // A load error is only noted. The export goes on with whatever entries the store
                // still returns.
                store.loadError()?.let { notes += "The Sky gallery's index could not be read ($it)." }
                val ids = store.entries().map(GalleryEntry::id)
                // The sequence is lazy, so checksums are computed only until five readable samples
                // are found. Records without a readable image file are skipped.
                val samples = ids.asSequence()
                    .mapNotNull { id -> sampleGalleryFile(store, gallery_dir, id) }
                    .take(5)
                    .toList()
                // With the opt-in, the whole folder is listed, and any unreadable part refuses the
                // export. That is safe to do here because the zip has not been started.
                if (request.includeGallery) {
                    val listing = request.walker.scan(gallery_dir)
                    if (listing.unreadable.isNotEmpty()) {
                        return ExportResult.Refused(
                            "The Sky gallery folder $gallery_dir could not be read in full " +
                                "(${unreadableSummary(listing.unreadable)}). " +
                                "Fix its access, or leave the gallery out. Nothing was written.",
                        )
                    }
                    // Staging files are dropped by name, and only the .json files among the
                    // gallery files can be masked.
                    listing.files
                        .filter { (_, name) -> !isTempOrPartial(name) }
                        .forEach { (file, name) ->
                            add(
                                "gallery/$name",
                                BundleContent.FileContent(file, maskable = name.endsWith(".json")),
                                "The gallery file $name",
                            )
                        }
                }
                // An empty gallery that loaded without error leaves no gallery record. Otherwise
                // the record lists the ids, even when the files themselves stay out.
                gallery = if (ids.isEmpty() && store.loadError() == null) {
                    null
                } else {
                    BundledGallery(
                        included = request.includeGallery,
                        entryIds = ids,
                        samples = samples,
                    )
                }
            }
        }
        // notCarried holds the notes gathered so far. writeBundle appends its read failures and
        // rewritten entries before the manifest is written.
        val manifest = MoveManifest(
            1,
            request.appVersion,
            request.os,
            request.separator,
            request.includeSecrets,
            request.now.toString(),
            request.host,
            roots.roots,
            bundledConfigs,
            rigs,
            gallery,
            stripped,
            notes,
        )
        // Secrets are only masked in the bundled files when they were left out.
        return writeBundle(request, entries, manifest, if (request.includeSecrets) emptySet() else removedSecrets)
    }

    /**
     * Writes the entries and then the manifest, returning Written, Cancelled or Failed. In every
     * outcome other than Written, the temporary file is deleted.
     */
    private fun writeBundle(
        request: ExportRequest,
        entries: List<BundleEntry>,
        manifest: MoveManifest,
        removedSecrets: Set<String>,
    ): ExportResult {
        val target = request.target.absolute().normalize()
        // The temporary name ends in `.tmp`, a name isTempOrPartial also rejects. For a target of
        // `move.zip` it is `move.zip.tmp` in the same folder, which lets the final move stay on
        // one filesystem.
        val temporary = target.resolveSibling(target.fileName.toString() + ".tmp")
        try {
            // Creates any missing parent folders of the target; a target with no parent skips
            // this.
            target.parent?.let(Files::createDirectories)
            val scrubbed = mutableListOf<String>()
            val read_failures = mutableListOf<String>()
            // `use` closes the zip before the move, so the central directory is complete when the
            // file is renamed.
            val finalManifest = ZipOutputStream(Files.newOutputStream(temporary).buffered(64 * 1024)).use { zip ->
                entries.forEach { entry ->
                    if (request.cancelled()) throw BundleCancelledException()
                    // Cancellation is checked before each entry. Byte entries are rewritten in
                    // memory, while file entries are either read whole or streamed.
                    when (val content = entry.content) {
                        is BundleContent.BytesContent ->
                            zip.writeEntry(entry.path, redactBytes(
                                content.bytes, removedSecrets, entry.path, scrubbed))
                        is BundleContent.FileContent -> {
                            // Masking needs the whole text, so a file is read into memory only
                            // when it is maskable, has a text extension and there are secrets to
                            // remove. Everything else is streamed.
                            if (content.maskable && removedSecrets.isNotEmpty() &&
                                isTextFile(entry.path)) {
                                // A masked file is read whole so it can be rewritten before it is written.
                                val bytes = readBytesOrNull(content.path)
                                if (bytes == null) {
                                    // A file that has vanished or cannot be read since it was
                                    // listed is skipped and noted rather than failing the bundle.
                                    read_failures += "${content.path} could not be read, so it was not carried."
                                    return@forEach
                                }
                                zip.writeEntry(entry.path, redactBytes(
                                    bytes, removedSecrets, entry.path, scrubbed))
                            } else {
                                val input = openStreamOrNull(content.path)
                                if (input == null) {
                                    read_failures += "${content.path} could not be read, so it was not carried."
                                    return@forEach
                                }
                                input.use { stream ->
                                    zip.copyEntry(entry.path, stream, request.cancelled)
                                }
                            }
                        }
                    }
                }
                // Masked texts and skipped unreadable files are noted in the manifest.
                val final = manifest.copy(notCarried = manifest.notCarried + read_failures +
                    scrubbed.map { "A secret quoted in $it was replaced in the bundled copy." })
                // Written last, so it lists the problems met while writing. It goes through
                // writeEntry but not redactBytes.
                zip.writeEntry("manifest.json", MoveSupport.manifestJson.encodeToString(
                    MoveManifest.serializer(), final).toByteArray())
                final
            }
            // Atomic where the filesystem allows it, so no half-written bundle is ever seen.
            try {
                // REPLACE_EXISTING overwrites an earlier bundle at the target. When the filesystem
                // refuses an atomic move, a plain move is tried instead.
                Files.move(temporary, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
            } catch (_: AtomicMoveNotSupportedException) {
                Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING)
            }
            // The size is read from the target after the move.
            return ExportResult.Written(target, target.fileSize(), finalManifest)
        } catch (_: BundleCancelledException) {
            // Deleting the temporary file is best effort; a failed delete does not change the
            // result.
            runCatching { Files.deleteIfExists(temporary) }
            return ExportResult.Cancelled
        } catch (error: Exception) {
            runCatching { Files.deleteIfExists(temporary) }
            return ExportResult.Failed(
                "The bundle could not be written (${error.message ?: error::class.java.simpleName}). " +
                    "Nothing was kept.",
            )
        }
    }

    /** Reads an entry's source, or `null` when it cannot be opened (a vanished or unreadable file). */
    private fun readBytesOrNull(path: Path): ByteArray? =
        try {
            // Only IOException is mapped to null; other exceptions reach writeBundle's catch and
            // fail the bundle.
            path.readBytes()
        } catch (_: IOException) {
            null
        }

    /**
     * The caller owns the returned stream and closes it with `use`.
     */
    private fun openStreamOrNull(path: Path): InputStream? =
        try {
            Files.newInputStream(path)
        } catch (_: IOException) {
            null
        }

    /**
     * Rewrites a text entry through the removed secrets and records its name when anything was
     * replaced. Other entries, and all entries when no secret was removed, pass through unchanged.
     */
    private fun redactBytes(
        bytes: ByteArray,
        removed: Set<String>,
        entryName: String,
        redacted: MutableList<String>,
    ): ByteArray {
        // Entries that are not text, and every entry when no secret was removed, pass through
        // untouched. A null result from removeSecrets returns the original bytes and records
        // nothing.
        if (removed.isEmpty() || !isTextFile(entryName)) return bytes
        val cleaned = ConfigSanitizer.removeSecrets(bytes, removed) ?: return bytes
        redacted += entryName
        return cleaned
    }

    /** Whether an entry is one the text rewrite applies to, by extension alone. */
    private fun isTextFile(entryName: String): Boolean {
        // Goes by the text after the last dot, in lowercase: `notes.TXT` gives "txt" and counts as
        // text, `a.tar.gz` gives "gz" and does not, and a name with no dot gives "" and does not.
        val extension = entryName.substringAfterLast('.', "").lowercase()
        return extension in TEXT_EXTENSIONS
    }

    /**
     * Text entries are deflated at the default level, while all other entries are written with
     * compression level zero.
     */
    private fun compressionLevel(path: String): Int =
        if (isTextFile(path)) Deflater.DEFAULT_COMPRESSION else Deflater.NO_COMPRESSION

    /** Writes one byte-array entry at the compression [path] implies, closing it. */
    private fun ZipOutputStream.writeEntry(path: String, bytes: ByteArray) {
        // setLevel applies to the entries that follow, so it must run before putNextEntry.
        setLevel(compressionLevel(path))
        putNextEntry(ZipEntry(path))
        write(bytes)
        closeEntry()
    }

    /** Streams one file entry at the compression [path] implies, polling [cancelled]. */
    private fun ZipOutputStream.copyEntry(path: String, source: InputStream, cancelled: () -> Boolean) {
        setLevel(compressionLevel(path))
        putNextEntry(ZipEntry(path))
        // The buffer has 64 KiB, matching the buffered output stream.
        val buffer = ByteArray(64 * 1024)
        while (true) {
            // Checked before every read, so a large file can be abandoned partway through its
            // entry.
            if (cancelled()) throw BundleCancelledException()
            val read = source.read(buffer)
            if (read < 0) break
            write(buffer, 0, read)
        }
        closeEntry()
    }

    /**
     * Staging files never enter a bundle. They are recognised by name alone: `.tmp` anywhere in
     * the leaf name, or a `.rebuilding` ending.
     */
    fun isTempOrPartial(name: String): Boolean {
        // Works on the leaf after the last '/'. `a/b.tmp.json` gives leaf `b.tmp.json`, which
        // contains ".tmp" and is rejected, as is `x.tmpl`.
        val leaf = name.substringAfterLast('/')
        return leaf.contains(".tmp") || leaf.endsWith(".rebuilding")
    }

    /**
     * Reads the sidecars of one config ([configPath]) from its stores, as entry name to bytes. Names
     * of sidecar files that must not ship from disk as well are added to [maskedTextNames]; a store
     * whose shared data cannot be read is noted in [notes].
     */
    fun collectSidecars(
        configPath: Path,
        notes: MutableList<String>,
        maskedTextNames: MutableSet<String>,
    ): Map<String, ByteArray> {
        // Maps each entry name to its bytes. A later store that yields the same name overwrites
        // the earlier one.
        val result = mutableMapOf<String, ByteArray>()
        // Runs one store's export into the result. A StoreReadException masks the store's file
        // names, so stale disk copies do not ship, and adds a note; any other exception is
        // swallowed, so its disk files still ship.
        fun read(
            noun: String,
            names: () -> Collection<String>,
            maskable: Boolean = false,
            producer: () -> Map<String, String>,
        ) {
            try {
                producer().forEach { (entryName, text) ->
                    result[entryName] = text.toByteArray()
                }
            } catch (error: SharedStore.StoreReadException) {
                maskedTextNames += names()
                notes += describeUnreadable(noun, configPath.name)
            } catch (_: Exception) {
                // Other failures leave this store's sidecars to the files on disk.
            }
            // For the plan stores, the names are masked even after a successful export, so their
            // disk files never ship beside the exported content. runCatching guards names()
            // itself.
            if (maskable) runCatching { maskedTextNames += names() }
        }

        // Converted to a File once, because the plan stores take File.
        val iferredConfig = configPath.toFile()
        val plan_variant_name = PlanVariantStore.sidecarFile(iferredConfig).name
        read("plan variants", { listOf(plan_variant_name) }, maskable = true) {
            val text = PlanVariantStore.exportJson(iferredConfig)
            // A null export means there is nothing to carry, which gives an empty map rather than
            // an entry.
            if (text == null) emptyMap() else mapOf(plan_variant_name to text)
        }
        read("seasonal plans", { PlanFileStore.listPlanFiles(iferredConfig).map { it.name } }, maskable = true) {
            PlanFileStore.exportPlans(iferredConfig)
        }
        val ledger_name = OverheadLedger2.samplesPath(configPath).name
        // Not maskable. After a successful read, the disk ledger is still skipped because the
        // exported entry has the same name.
        read("overhead ledger", { listOf(ledger_name) }) {
            val text = OverheadLedger2.readLedgerText(configPath)
            if (text == null) emptyMap() else mapOf(ledger_name to text)
        }
        // Handled outside read(), so a StoreReadException masks nothing. Its disk history files
        // still ship, as the note says.
        try {
            ForecastHistory.buildSnapshot(configPath)?.let { (entryName, text) ->
                result[entryName] = text.toByteArray()
            }
        } catch (_: SharedStore.StoreReadException) {
            notes += ("The forecast history of ${configPath.name} could not be read from its shared " +
                "data; only its files were carried.")
        } catch (_: Exception) {
            // Other failures leave the forecast history to the files on disk.
        }
        return result
    }

    /**
     * The verb follows a trailing "s": "plan variants" gives "they were", and "overhead ledger"
     * gives "it was".
     */
    fun describeUnreadable(noun: String, configName: String): String =
        "The $noun of $configName could not be read from its shared data, so " +
            "${if (noun.endsWith("s")) "they were" else "it was"} not carried."

    /** The files beside one config that belong to it, each with its entry name. */
    fun listSidecarFiles(
        configPath: Path,
        walker: TreeScanner = TreeScanner(this::walkTree),
        notes: MutableList<String> = mutableListOf(),
    ): List<Pair<Path, String>> {
        // A config without a parent folder has no sidecars.
        val config_parent = configPath.parent ?: return emptyList()
        // Of the fixed sidecar locations, only those that exist as regular files are kept.
        val canonical_sidecars = listOf(
            PlanVariantStore.sidecarFile(configPath.toFile()).toPath(),
            PlanFileStore.seasonalPlanPath(configPath.toFile()).toPath(),
            OverheadLedger2.samplesPath(configPath),
            FilterOffsetsReporter.filterOffsetsPath(configPath),
        ).filter(Path::isRegularFile)
        // For `m31.json` the stem is `m31`, so `m31.seasonal-plan.winter.json` in the same folder
        // is picked up.
        val stem = configPath.nameWithoutExtension
        val folder_files = listRegularFiles(config_parent, notes)
        val sibling_files = folder_files
            .filter { it.name.startsWith("$stem.seasonal-plan.") && it.name.endsWith(".json") }
        val forecast_files = folder_files.filter { ForecastHistory.isHistoryFileName(configPath, it.name) }
        // distinct() drops paths found by more than one rule. Each of these ships under its bare
        // file name.
        val direct = (canonical_sidecars + sibling_files + forecast_files)
            .distinct()
            .map { it to it.name }
        // Files under this folder keep their relative path behind the folder's own name, for
        // example `<folder>/sub/a.json`.
        val rig_record_dir = OverheadLedger2.plansPath(configPath)
        val record_dir = if (rig_record_dir.isDirectory()) {
            listTree(rig_record_dir, walker, notes).map { (p, name) ->
                p to "${rig_record_dir.name}/$name"
            }
        } else {
            emptyList()
        }
        return direct + record_dir
    }

    private fun listRegularFiles(folder: Path, notes: MutableList<String>): List<Path> =
        try {
            // `use` closes the directory stream. Sorting gives the same order on every run.
            Files.list(folder).use { stream ->
                stream.filter(Path::isRegularFile).sorted().toList()
            }
        } catch (error: Exception) {
            // Any failure becomes a note and an empty list, so the export continues without the
            // folder's files.
            notes += "The folder $folder could not be listed (${error::class.java.simpleName}), " +
                "so its files were not carried."
            emptyList()
        }

    private fun listTree(root: Path, walker: TreeScanner, notes: MutableList<String>): List<Pair<Path, String>> {
        // Unlike the gallery opt-in, a partly unreadable tree here is only noted and its readable
        // files are still returned.
        val listing = walker.scan(root)
        if (listing.unreadable.isNotEmpty()) {
            notes += "The folder $root could not be read in full " +
                "(${unreadableSummary(listing.unreadable)}); the rest was carried."
        }
        return listing.files
    }

    /** The production walker: one visit of the tree, ordered for determinism. */
    fun walkTree(root: Path): TreeListing {
        // Returns the sorted regular files with '/'-joined relative names, plus the paths that
        // could not be read. Failures are collected instead of thrown.
        val files = mutableListOf<Path>()
        val unreadable = mutableListOf<String>()
        try {
            Files.walkFileTree(root, object : SimpleFileVisitor<Path>() {
                override fun visitFile(
                    file: Path,
                    attrs: BasicFileAttributes,
                ): FileVisitResult {
                    // isRegularFile follows symbolic links, so a link to a regular file is listed,
                    // while other kinds of entries are dropped.
                    if (file.isRegularFile()) files.add(file)
                    return FileVisitResult.CONTINUE
                }
                override fun visitFileFailed(
                    file: Path,
                    exc: IOException,
                ): FileVisitResult {
                    // A failed entry is recorded and the walk goes on to its siblings.
                    unreadable += file.toString()
                    return FileVisitResult.CONTINUE
                }
                override fun postVisitDirectory(
                    dir: Path,
                    exc: IOException?,
                ): FileVisitResult {
                    // A directory whose listing failed partway is recorded, and the walk continues
                    // past it.
                    if (exc != null) unreadable += dir.toString()
                    return FileVisitResult.CONTINUE
                }
            })
        } catch (error: Exception) {
            // If the walk itself throws, the root is recorded, and any files found before that are
            // still returned.
            unreadable += root.toString()
        }
        // Sorting by Path keeps the bundle order stable. distinct() removes a path that was
        // recorded by more than one callback.
        return TreeListing(
            files = files.sorted().map { it to relativeName(root, it) },
            unreadable = unreadable.distinct(),
        )
    }

    /**
     * One path gives "unreadable: /x". Three paths give "unreadable: /x and 2 more", naming the
     * first path.
     */
    private fun unreadableSummary(paths: List<String>): String =
        if (paths.size == 1) "unreadable: ${paths.single()}"
        else "unreadable: ${paths.first()} and ${paths.size - 1} more"

    /**
     * Joins the name elements with '/', so on Windows `a\b.fits` becomes `a/b.fits`, as zip entry
     * names use.
     */
    private fun relativeName(base: Path, file: Path): String =
        base.relativize(file).joinToString("/") { it.toString() }

    private fun ContentMapString(): Nothing = throw UnsupportedOperationException()

    /**
     * Gives null for a missing key, a non-primitive value, or a primitive that is not a string,
     * such as a number.
     */
    private fun JsonObject.readJsonString(name: String): String? =
        (this[name] as? JsonPrimitive)?.takeIf { it.isString }?.content

    /** One gallery record's sample: its file's relative name and checksum, or `null` when unreadable. */
    private fun sampleGalleryFile(store: GalleryStore, root: Path, id: String): GallerySample? {
        // Gives null when the store has no image path, the path is not a regular file, or
        // computing the digest throws.
        val file = store.imagePath(id) ?: return null
        if (!file.isRegularFile()) return null
        return runCatching {
            GallerySample(id, relativeName(root, file), DigestTools.sha256(file))
        }.getOrNull()
    }

    /** Computes the lowercase hex SHA-256 of [bytes]. */
    fun sha256Hex(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    private fun addEntry(
        notes: MutableList<String>,
        seenEntries: MutableSet<String>,
        entries: MutableList<BundleEntry>,
        path: String,
        content: BundleContent,
        label: String,
    ) {
        // Validation comes before the duplicate check, so an invalid name is noted each time it is
        // offered.
        val problem = BundleEntryPaths.validateEntryName(path)
        if (problem != null) {
            notes += "$label was not carried: $problem."
        } else if (seenEntries.add(path)) {
            entries += BundleEntry(path, content)
        }
    }

    /** The Move roots of one export; config folders are numbered in the order they are added. */
    private class MoveRootRegistry(private val os: String) {
        /**
         * Kept in insertion order. The manifest receives this list, and nextNumber numbers the
         * config folders.
         */
        val roots = mutableListOf<MoveRoot>()
        private var nextNumber = 1

        /**
         * Trailing slashes and backslashes are trimmed. When MoveSupport.isDesktop(os) holds, the
         * key is also lowercased, so `C:\Astro\` and `c:\astro` count as one folder.
         */
        fun normalizeKey(path: String): String {
            val stripped = path.trimEnd('/', '\\')
            return if (MoveSupport.isDesktop(os)) stripped.lowercase() else stripped
        }
        fun findConfigFolder(path: String): String? {
            val key = normalizeKey(path)
            // Only config-folder roots are searched, so a named root with the same path does not
            // count.
            return roots.firstOrNull { it.kind == "config-folder" && normalizeKey(it.path) == key }?.id
        }
        fun addRoot(id: String, kind: String, path: String) {
            if (path.isBlank()) return
            // The first path given for an id wins, and later ones are ignored.
            if (roots.none { it.id == id }) roots += MoveRoot(id, kind, path)
        }
        fun addNumberedRoot(kind: String, path: String) {
            // The number advances only when a root is added. Given /a, /A and /b on a desktop
            // system, that yields config-folder:1 for /a and config-folder:2 for /b, with no gap.
            if (path.isBlank() || findConfigFolder(path) != null) return
            roots += MoveRoot("$kind:${nextNumber++}", kind, path)
        }
    }
}
