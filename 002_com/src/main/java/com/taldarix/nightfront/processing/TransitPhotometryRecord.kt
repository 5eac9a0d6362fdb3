package com.taldarix.nightfront.processing

import java.nio.file.Path
import kotlin.math.hypot
import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * The per-night sidecar `<night>/.nightfront-photometry.json`.
 *
 * It records, per night: provenance for each produced or staged file
 * ([files]), when calibrated sources were removed, the solved field with its
 * comparison selection ([Field]), and the aperture-photometry run ([ApRun]).
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class TransitPhotometryRecord(
    val version: Int = 1,
    /** Provenance per produced/staged file; see [Entry]. */
    val files: List<Entry> = emptyList(),
    val writtenAt: String? = null,
    val calibratedRemovedAt: String? = null,
    /** The solved field plus the comparison selection; omitted from the JSON while absent. */
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val field: Field? = null,
    /** The current aperture-photometry run, when one exists; omitted from the JSON while absent. */
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val apRun: ApRun? = null,
) {
    /** One produced/staged file's provenance, keyed by [path]. */
    @Serializable
    data class Entry(
        val path: String,
        /** Open string so new roles never orphan records. */
        val role: String,
        val size: Long,
        val mtimeMillis: Long,
        /** The source this file was produced from; null when unknown. */
        val from: String? = null,
    )

    /** The plate solution plus the comparison selection. */
    @Serializable
    data class Field(
        /** The stem this field was solved for. */
        val stem: String,
        /** Solve-source image name. */
        val image: String,
        val width: Int,
        val height: Int,
        val host: Placed,
        val comparisons: List<Placed> = emptyList(),
        /** North/East compass as pixel vectors; omitted from the JSON while absent. */
        @EncodeDefault(EncodeDefault.Mode.NEVER)
        val compass: Compass? = null,
    )

    /** A named star (comparison or host) at its pixel position. */
    @Serializable
    data class Placed(
        val name: String,
        val x: Double,
        val y: Double,
    )

    /** Compass axes as pixel vectors, stored exactly as given. */
    @Serializable
    data class Compass(
        val northDx: Double,
        val northDy: Double,
        val eastDx: Double,
        val eastDy: Double,
    ) {
        /** Mean axis length in pixels (|north vector| and |east vector|
            averaged). */
        fun meanLength(): Double =
            (hypot(northDx, northDy) + hypot(eastDx, eastDy)) / 2.0

        /** Whether the axes are safe to normalize: every coordinate finite and
            both axes of non-trivial length. */
        fun isUsable(): Boolean {
            // For north (3, 4) and east (0, 5), both lengths are 5, so the axes pass.
            val c = listOf(northDx, northDy, eastDx, eastDy)
            // The finite check is needed because an infinite component gives an infinite hypot,
            // which would still pass the length tests; NaN fails them anyway.
            return c.all { it.isFinite() } &&
                hypot(northDx, northDy) > 1e-6 &&
                hypot(eastDx, eastDy) > 1e-6
        }
    }

    /** The current aperture-photometry run: the staged stem plus the PixInsight
        binary. */
    @Serializable
    data class ApRun(
        val stem: String,
        val pixInsight: String,
    )

    /** The outcome of reading the sidecar. */
    sealed class LoadResult {
        data class Ok(val record: TransitPhotometryRecord) : LoadResult()

        /** The file exists but cannot be read as this format; [reason] is the
            one-line decode cause. */
        data class Unreadable(val reason: String) : LoadResult()
    }

    /** This file's provenance entry, matched case-insensitively. Entries are
        appended by [withEntry], so the LAST match is the newest. */
    fun findEntry(path: String): Entry? =
        files.lastOrNull { it.path.equals(path, ignoreCase = true) }

    /**
     * Staleness without rehashing: the resolved file's size and mtime still
     * equal the recorded entry's.
     */
    fun isUpToDate(
        outputFile: Path,
        resolvedOutput: Path,
        size: (Path) -> Long? = TransitFitsManifest.Companion::sizeOrNull,
        mtime: (Path) -> Long? = TransitFitsManifest.Companion::mtimeOrNull,
    ): Boolean {
        // Entries are keyed by the path relative to outputFile; with no entry the output is
        // treated as stale.
        val entry = findEntry(outputFile.relativize(resolvedOutput).joinToString("/")) ?: return false
        // A missing file yields null, which never equals a recorded Long, so it reads as stale. A
        // rewrite of the same size and millisecond mtime still passes.
        return size(resolvedOutput) == entry.size && mtime(resolvedOutput) == entry.mtimeMillis
    }

    /** Replaces any entry with the same path (case-insensitively) and appends
        [entry] last. */
    fun withEntry(entry: Entry): TransitPhotometryRecord =
        copy(
            files = files.filterNot { it.path.equals(entry.path, ignoreCase = true) } + entry,
        )

    /** A record without [path]. No-op when nothing matches. */
    fun withoutEntry(path: String): TransitPhotometryRecord =
        copy(files = files.filterNot { it.path.equals(path, ignoreCase = true) })

    companion object {
        /** Lenient reader settings for the sidecar. */
        private val format = Json {
            // Keys this class does not know are skipped, so a sidecar carrying extra fields still
            // loads.
            ignoreUnknownKeys = true
            // Per-property @EncodeDefault NEVER overrides this, so a null field or apRun stays out
            // of the JSON while every other default is written.
            encodeDefaults = true
            // A null or invalid value for a property that has a default falls back to that default
            // instead of failing the whole load.
            coerceInputValues = true
            // Accepts non-strict JSON such as unquoted keys and strings.
            isLenient = true
        }

        /** The sidecar's location inside [nightFolder]. */
        fun filePath(nightFolder: Path): Path =
            nightFolder.resolve(".nightfront-photometry.json")

        /** [LoadResult.Ok] with the parsed record, or the default when the file
         *  is absent, or [LoadResult.Unreadable] when it is not a plain file
         *  (symlinks are not followed) or will not parse. */
        fun load(nightFolder: Path): LoadResult {
            val file = filePath(nightFolder)
            // NOFOLLOW_LINKS makes a dangling symlink count as present, so it is reported as
            // Unreadable by the next check rather than loaded as an empty default.
            if (!java.nio.file.Files.exists(file, java.nio.file.LinkOption.NOFOLLOW_LINKS)) {
                // An absent sidecar loads as a fresh version 1 record with no entries.
                return LoadResult.Ok(TransitPhotometryRecord())
            }
            if (!java.nio.file.Files.isRegularFile(file, java.nio.file.LinkOption.NOFOLLOW_LINKS)) {
                return LoadResult.Unreadable("it is not a plain file")
            }
            return try {
                LoadResult.Ok(format.decodeFromString(serializer(), java.nio.file.Files.readString(file)))
            } catch (e: Exception) {
                // The reason is kept to one line of at most 120 characters, falling back to the
                // exception's class name when there is no message.
                LoadResult.Unreadable(
                    e.message?.lineSequence()?.firstOrNull()?.take(120)
                        ?: (e::class.simpleName ?: "unreadable"),
                )
            }
        }

        /** Writes [record] as JSON to the night's sidecar path. */
        fun save(nightFolder: Path, record: TransitPhotometryRecord): String? =
            RigIndexStore.writeText(filePath(nightFolder), format.encodeToString(serializer(), record))
    }
}
