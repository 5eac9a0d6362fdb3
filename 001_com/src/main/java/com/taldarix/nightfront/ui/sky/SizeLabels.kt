package com.taldarix.nightfront.ui.sky

import com.taldarix.nightfront.skymap.AstapStatus
import com.taldarix.nightfront.skymap.CacheLocator
import com.taldarix.nightfront.skymap.GalleryEntry
import com.taldarix.nightfront.skymap.ImageSet
import com.taldarix.nightfront.skymap.solve.SolveOutcome
import java.util.Locale

/**
 * Byte amounts for people (`2.5 GB`, `40 MB`) and a few short status lines built on them,
 * kept in one place so every screen spells a total the same way.
 */
object SizeLabels {
    /** Size steps from 1 GB to 50 GB, smallest first. */
    val steps: List<Long> = listOf(1L, 2L, 5L, 10L, 20L, 50L).map { it * 1024 * 1024 * 1024 }

    /**
     * A byte amount as people read one: megabytes up to a gigabyte, then gigabytes (one
     * decimal). Binary units throughout.
     */
    fun formatBytes(bytes: Long): String =
        if (bytes >= 1024 * 1024 * 1024) String.format(Locale.ROOT, "%.1f GB", bytes / (1024.0 * 1024 * 1024))
        else String.format(Locale.ROOT, "%.0f MB", bytes / (1024.0 * 1024))

    /** [formatBytes] for a number the user set as whole gigabytes: `4 GB`, not `4.0 GB`. */
    fun formatSize(bytes: Long): String =
        if (bytes % (1024 * 1024 * 1024) == 0L) "${bytes / (1024 * 1024 * 1024)} GB"
        else formatBytes(bytes)

    /**
     * What the pictures line reads as: how many, how many still need placing, and the
     * given byte amount (`null` while it is still being measured).
     */
    fun describeImages(images: List<GalleryEntry>, freeBytes: Long?): String {
        // Entries with no placement yet are the ones still needing placing.
        val needPlacing = images.count { it.placement == null }
        // Only exactly one takes the singular; zero reads as "0 images".
        val total = when (images.size) {
            1 -> "1 image"
            else -> "${images.size} images"
        }
        val needs = "$needPlacing need placing"
        // A null amount means measurement has not finished, so a placeholder stands in.
        val space = freeBytes?.let(::formatBytes) ?: "measuring…"
        // The placing part is dropped when nothing needs placing: 3 images, none to place,
        // 2147483648 bytes gives "3 images · 2.0 GB".
        return listOfNotNull(total, if (needPlacing > 0) needs else null, space).joinToString(" · ")
    }

    /** The given message, or `not open` when there is none. */
    fun orNotOpen(message: String?): String = message ?: "not open"

    /**
     * What the star-pattern read reports, as one line per fact: the detection program's
     * version and the databases found, plus a hint when none of them allows a narrower
     * field. A solved outcome carries its own line.
     */
    fun describeSolution(status: AstapStatus): String = when (val outcome = status.detection) {
        is SolveOutcome.SolvedOutcome -> outcome.summary
        is SolveOutcome.UnsolvedOutcome -> {
            // An empty database list leaves nothing after the label.
            val databases = outcome.databases.joinToString(", ") { it.name }
            // The hint shows when no database name starts with D50 or D80, including when none
            // were found at all.
            val narrowingHint = outcome.databases.none {
                it.name.startsWith("D50") || it.name.startsWith("D80")
            }
            // The version falls back to a placeholder so the line still reads when it is unknown.
            listOfNotNull(
                "Found ${status.version ?: "(version unknown)"}",
                "star databases: $databases",
                if (narrowingHint) "A narrower field needs D50 or D80." else null,
            ).joinToString(" · ")
        }
    }

    /**
     * What a loaded survey listing reads as: how many images the catalog holds, and how
     * many of them the user added.
     */
    fun describeListing(listing: ImageSet): String {
        // Only entries whose group is exactly "added" count as the user's own.
        val own = listing.surveys.count { it.group == "added" }
        // For example, 12 listed with 2 added reads "12 listed, 2 added by you"; with none added
        // the suffix is left off.
        return "${listing.surveys.size} listed" + if (own > 0) ", $own added by you" else ""
    }

    /**
     * What the cache-folder line reads as: how many tiles the found cache holds and where
     * it is (marked when the user chose the folder), or a plain-language note about why
     * there is no cache to read. `null` reads as not found.
     */
    fun describeCacheFolder(lookup: CacheLocator.CacheLookup?, customised: Boolean): String = when (lookup) {
        // A missing lookup reads the same as a missing folder the user did not choose.
        null -> "not found on this computer"
        is CacheLocator.CacheLookup.FoundCache ->
            "${lookup.cache.tiles.size} tile${if (lookup.cache.tiles.size == 1) "" else "s"} · " +
                lookup.cache.folder + if (customised) " (chosen)" else ""
        is CacheLocator.CacheLookup.MissingFolder ->
            if (customised) "the chosen folder ${lookup.folder} is not there"
            else "not found on this computer"
        is CacheLocator.CacheLookup.NoCacheInfo -> "no CacheInfo.xml in ${lookup.folder}"
        is CacheLocator.CacheLookup.UnreadableCache -> "could not read ${lookup.file}: ${lookup.error}"
    }

    /**
     * What the space line reads as: the byte amount on this computer (`null` while it is
     * still being measured), noting when it was rebuilt from the user's originals.
     */
    fun describeSpace(freeBytes: Long?, rebuilt: Boolean): String =
        (freeBytes?.let(::formatBytes) ?: "measuring…") + " on this computer" +
            if (rebuilt) ", rebuilt from your originals" else ""
}
