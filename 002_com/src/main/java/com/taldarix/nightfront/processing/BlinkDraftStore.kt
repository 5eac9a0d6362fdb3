package com.taldarix.nightfront.processing

import com.taldarix.nightfront.store.BlinkDraftRow
import com.taldarix.nightfront.store.FileBackedCache
import com.taldarix.nightfront.store.LocalStore
import com.taldarix.nightfront.store.MirrorDoc
import com.taldarix.nightfront.store.RowSync
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * The on-disk store for one rig's blink drafts, a file beside the rig index.
 *
 * The file carries its own schemaVersion: a file of another version loads as an empty working copy.
 */
object BlinkDraftStore {

    private const val DRAFTS_DIR_NAME = "blink-drafts"
    private val lenientJson = Json { ignoreUnknownKeys = true; isLenient = true }
    /** Encoding defaults on, with explicit nulls. */
    private val parseJson = Json { encodeDefaults = true; explicitNulls = true }
    private val indexJson = Json { encodeDefaults = true; ignoreUnknownKeys = true }

    fun resolveDraftsPath(rig: RigFolder, index: ProcessingIndex): Path =
        RigIndexStore.storePath(rig, index, DRAFTS_DIR_NAME)

    /** Never throws for absent or wrong: a corrupt file is an empty working copy. */
    fun loadDraftFile(rig: RigFolder, index: ProcessingIndex): BlinkDraftFile {
        val storePath = resolveDraftsPath(rig, index)
        return runCatching {
            // A null load means no stored draft, and a file of any schemaVersion other than 1 is
            // discarded rather than migrated.
            draftStore(storePath).load(::parse)?.takeIf { it.schemaVersion == 1 }
                ?: BlinkDraftFile()
        }.getOrDefault(BlinkDraftFile())
    }

    /** Null on success, otherwise the failure message. */
    fun saveDraftFile(rig: RigFolder, index: ProcessingIndex, file: BlinkDraftFile): String? {
        val storePath = resolveDraftsPath(rig, index)
        // This stays null unless the write block runs and writeText reports a message.
        var failure: String? = null
        draftStore(storePath).save(file) {
            failure = RigIndexStore.writeText(storePath, lenientJson.encodeToString(file))
        }
        return failure
    }

    /**
     * parseJson is neither lenient nor ignores unknown keys, so a file with extra fields or
     * non-strict JSON fails here and loadDraftFile turns it into an empty working copy.
     */
    private fun parse(text: String): BlinkDraftFile = parseJson.decodeFromString<BlinkDraftFile>(text)

    /** Merges the draft store at [twin] with the draft store at [local]. */
    fun copyTwinTreeToLocal(twin: Path, local: Path): Boolean {
        val twinStore = draftStore(twin)
        return twinStore.mirrorInto(draftStore(local), ::parse)
    }

    /**
     * Names of the draft files in [twinDir] and in its cached listing, without the .json suffix,
     * distinct and sorted.
     */
    fun listDraftNames(twinDir: Path): List<String> {
        val localNames =
            if (!Files.isDirectory(twinDir)) {
                emptyList()
            } else {
                // An error while listing yields no local names instead of failing the whole
                // listing.
                runCatching { Files.list(twinDir).use { it.filter(::isDraftFile).map(::fileNameOf).toList() } }
                    .getOrDefault(emptyList())
            }
        val cloudNames = FileBackedCache.listKeys(twinDir.toAbsolutePath().parent?.let { LocalStore.openAt(it) }, twinDir)
        // A name can appear both on disk and in the cached listing, hence distinct. Cached names
        // are filtered by suffix here as well.
        return (localNames + cloudNames)
            .filter { it.endsWith(".json") }
            .map { it.removeSuffix(".json") }
            .distinct()
            .sorted()
    }

    /** True when a draft exists at [storePath]. */
    fun hasDraft(storePath: Path): Boolean =
        // fail-safe: when the probe breaks, a draft is assumed to exist
        runCatching { draftStore(storePath).load(::parse) != null }.getOrDefault(true)

    /** The stored draft text, or null when none exists (or it does not read). */
    fun readDraftText(storePath: Path): String? =
        runCatching { draftStore(storePath).loadAsText(::parse) }.getOrNull()

    /**
     * Stores raw draft bytes at [storePath]; the bytes must parse as a draft file first.
     *
     * @return null on success, otherwise the failure message
     */
    fun saveDraftBytes(storePath: Path, bytes: ByteArray): String? {
        val file =
            try {
                // Parsing only checks the bytes. The bytes themselves are written unchanged below,
                // not a re-encoding of the parsed file.
                parse(bytes.toString(Charsets.UTF_8))
            } catch (e: Exception) {
                return "they did not parse (${e.message})"
            }
        var failure: String? = null
        draftStore(storePath).save(file) {
            failure = RigIndexStore.writeText(storePath, bytes.toString(Charsets.UTF_8))
        }
        return failure
    }

    /** The file-backed cache for the drafts at [storePath], mirrored as a header and one row per draft. */
    private fun draftStore(storePath: Path): FileBackedCache<BlinkDraftFile, BlinkDraftRow> =
        FileBackedCache(
            store = RigIndexStore.rigScope(storePath),
            path = storePath,
            rows = RowSync.RigEntrySync(RigIndexStore.fileStem(storePath)),
            serializer = BlinkDraftFile.serializer(),
            format = lenientJson,
            encode = ::encodeFile,
            decode = ::decodeFile,
            merge = ::mergeFiles,
        )

    private fun isDraftFile(p: Path) =
        Files.isRegularFile(p) && p.fileName.toString().endsWith(".json")
    private fun fileNameOf(p: Path) = p.fileName.toString()

    /** One block's rows, in the map's own order. */
    private fun toDraftEntries(
        scope: String,
        block: Map<String, Map<String, BlinkDraft>>,
    ): List<BlinkDraftRow> =
        block.flatMap { (projectKey, drafts) ->
            drafts.map { (rel, draft) ->
                BlinkDraftRow(scope, projectKey, rel, draft.verdict, draft.dateObsMillis)
            }
        }

    private fun buildDraftMap(
        mirror: MirrorDoc<BlinkDraftRow>,
        scope: String,
        keys: List<String>,
    ): Map<String, Map<String, BlinkDraft>> {
        val rows = mirror.rows.filter { it.scope == scope }
        val byKey = rows.groupBy { it.projectKey }
        // Header keys decide which keys exist and in what order. Rows under a key missing from the
        // header are dropped, a key with no rows maps to an empty map, and a repeated relPath
        // keeps its last row.
        return keys.associateWith { key ->
            (byKey[key] ?: emptyList()).associate { it.relPath to BlinkDraft(it.verdict, it.dateObsMs) }
        }
    }

    /**
     * Keys from both sides are kept, and within one key a draft path present on both sides takes
     * the twin's draft. For example local {a: {x: v1}} with twin {a: {x: v2, y: v3}, b: {}} gives
     * {a: {x: v2, y: v3}, b: {}}.
     */
    private fun mergeDraftMaps(
        local: Map<String, Map<String, BlinkDraft>>,
        twin: Map<String, Map<String, BlinkDraft>>,
    ): Map<String, Map<String, BlinkDraft>> =
        (local.keys + twin.keys).associateWith { key ->
            (local[key].orEmpty() + twin[key].orEmpty())
        }

    /**
     * The header lists every project and light key so a key with no drafts survives the mirror,
     * since rows alone cannot carry an empty map. The scope strings here must match the ones
     * decodeFile reads.
     */
    private fun encodeFile(file: BlinkDraftFile): MirrorDoc<BlinkDraftRow> = MirrorDoc(
        indexJson.encodeToString(Header(
            file.schemaVersion, file.projects.keys.toList(), file.lights.keys.toList())),
        toDraftEntries("projects", file.projects) + toDraftEntries("lights", file.lights),
    )

    private fun decodeFile(mirror: MirrorDoc<BlinkDraftRow>): BlinkDraftFile {
        val header = indexJson.decodeFromString<Header>(mirror.header)
        return BlinkDraftFile(
            header.schemaVersion,
            buildDraftMap(mirror, "projects", header.projects),
            buildDraftMap(mirror, "lights", header.lights))
    }

    private fun mergeFiles(local: BlinkDraftFile, twin: BlinkDraftFile): BlinkDraftFile =
        // on differing schema versions the second file wins unmerged
        if (local.schemaVersion != twin.schemaVersion) twin
        else BlinkDraftFile(
            local.schemaVersion,
            mergeDraftMaps(local.projects, twin.projects),
            mergeDraftMaps(local.lights, twin.lights))

    @Serializable
    private data class Header(
        val schemaVersion: Int,
        val projects: List<String>,
        val lights: List<String>,
    )
}
