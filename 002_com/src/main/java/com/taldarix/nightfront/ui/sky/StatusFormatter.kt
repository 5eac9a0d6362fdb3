package com.taldarix.nightfront.ui.sky

import com.taldarix.nightfront.skymap.AstapLocator
import com.taldarix.nightfront.skymap.AstapStatus
import com.taldarix.nightfront.skymap.FramingCacheReader
import com.taldarix.nightfront.skymap.GalleryEntry
import com.taldarix.nightfront.skymap.SkySurveyCatalog
import java.util.Locale

/**
 * Plain-language status lines built from plain values. Byte figures use
 * binary units.
 */
internal object StatusFormatter {

    /** The gigabyte steps, in bytes (powers of 1024). */
    val gigabyteSteps: List<Long> =
        listOf(1, 2, 5, 10, 20, 50).map { it * 1024L * 1024L * 1024L }

    /**
     * From 1 GiB up this shows one decimal in GB, below that whole MB. For example, 1610612736
     * bytes reads "1.5 GB" and 524288000 reads "500 MB". Locale.ROOT keeps the decimal point a
     * dot.
     */
    fun formatBytes(bytes: Long): String =
        if (bytes >= 1024L * 1024L * 1024L)
            String.format(Locale.ROOT, "%.1f GB", bytes / (1024.0 * 1024.0 * 1024.0))
        else
            String.format(Locale.ROOT, "%.0f MB", bytes / (1024.0 * 1024.0))

    /** A size as a whole number of gigabytes when it is one, else as formatted bytes. */
    fun formatSize(bytes: Long): String =
        if (bytes % (1024L * 1024L * 1024L) == 0L)
            "${bytes / (1024L * 1024L * 1024L)} GB"
        else
            formatBytes(bytes)

    /** The one-line summary of a selection: count, unplaced count and total size. */
    fun describeSelection(
        selected: List<GalleryEntry>,
        totalBytes: Long?,
    ): String {
        val count =
            if (selected.size == 1) "1 image" else "${selected.size} images"
        // Entries with no placement count as needing placing. A count of zero leaves that part
        // out.
        val unplaced = selected.count { it.placement == null }
        // A null total means the size is still being measured, so it reads "measuring…" rather
        // than zero.
        val parts = listOfNotNull(
            count,
            if (unplaced > 0) "$unplaced need placing" else null,
            totalBytes?.let { formatBytes(it) } ?: "measuring…",
        )
        return parts.joinToString(" · ")
    }

    /** The label for archiving the given number of reachable originals. */
    fun describeArchiveCount(reachable: Int): String =
        if (reachable == 1) "Archive 1 reachable original now"
        else "Archive $reachable reachable originals now"

    /**
     * The originals footprint line, plus the archiving tag while originals
     * remain to archive. Null when the total is absent or zero, nothing is
     * archiving and the total is not asked for.
     */
    fun describeOriginals(
        totalBytes: Long?,
        archiving: Int,
        showTotal: Boolean,
    ): String? {
        // Returns null only when all three hold. A null total while archiving still shows, as
        // "measuring…".
        if (!showTotal && archiving == 0 && (totalBytes == null || totalBytes == 0L))
            return null
        val figure = totalBytes?.let { formatBytes(it) } ?: "measuring…"
        val base = "Originals: $figure"
        return if (archiving > 0) "$base · archiving, $archiving to go"
        else base
    }

    fun orNotOpen(text: String?): String = text ?: "not open"

    /**
     * What the star catalog situation reads as: found plus what it is, or
     * the detection's own plain words when it is missing.
     */
    fun describeStarCatalog(status: AstapStatus): String =
        when (val detection = status.detection) {
            is AstapLocator.LocateResult2.Missing -> detection.detail
            is AstapLocator.LocateResult2.Found -> {
                val catalogs = detection.databases.joinToString(", ") { it.name }
                val offerNarrow =
                    detection.databases.none {
                        // The narrower-field hint appears only when no database name starts with
                        // D50 or D80.
                        it.name.startsWith("D50") || it.name.startsWith("D80")
                    }
                listOfNotNull(
                    "Found ${status.version ?: "(version unknown)"}",
                    "star databases: $catalogs",
                    if (offerNarrow)
                        "A narrower field needs D50 or D80."
                    else null,
                ).joinToString(" · ")
            }
        }

    fun describeListing(listing: SkySurveyCatalog): String {
        // Only surveys whose status is exactly "added" count as the user's own.
        val user = listing.surveys.count { it.group == "added" }
        return "${listing.surveys.size} listed" +
            if (user > 0) ", $user added by you" else ""
    }

    fun describeCacheFolder(
        resolved: FramingCacheReader.CacheResult?,
        hasChoice: Boolean,
    ): String =
        when (resolved) {
            // No resolved folder reads the same as a missing folder with no chosen folder.
            null -> "not found on this computer"
            is FramingCacheReader.CacheResult.CacheFound ->
                "${resolved.cache.tiles.size} tile" +
                    (if (resolved.cache.tiles.size == 1) "" else "s") +
                    " · ${resolved.cache.folder}" +
                    if (hasChoice) " (chosen)" else ""
            is FramingCacheReader.CacheResult.FolderNotFound ->
                if (hasChoice)
                    "the chosen folder ${resolved.folder} is not there"
                else "not found on this computer"
            is FramingCacheReader.CacheResult.NoCacheInfo ->
                "no CacheInfo.xml in ${resolved.folder}"
            is FramingCacheReader.CacheResult.Unreadable ->
                "could not read ${resolved.folder}: ${resolved.reason}"
        }

    fun describeOnThisComputer(bytes: Long?, missing: Boolean): String =
        (bytes?.let { formatBytes(it) } ?: "measuring…") +
            " on this computer" +
            if (missing)
                ", fetched again from the gallery" else ""

    /**
     * Only the excess over the limit is shown. For example, 3 GiB against a 2 GiB limit reads "1.0
     * GB over". A null count, or one at or under the limit, yields null.
     */
    fun describeOverLimit(bytes: Long?, limit: Long): String? =
        if (bytes != null && bytes > limit)
            "${formatBytes(bytes - limit)} over: not yet published, " +
                "or gallery offline"
        else null
}
