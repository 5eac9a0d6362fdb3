/*
 * Builds the sky map's user-facing strings: angle and sky-coordinate formatting, the framing
 * summary, hint texts, status and warning lines, and cache and search messages. The coordinate
 * formatters feed framingSummary and searchHitSummary. overlayWarnings builds its list from
 * SkyFrameStatus and reuses the count-based helpers at the end of the object. The object keeps no
 * state, and its String.format calls use Locale.ROOT, so output does not depend on the device
 * locale.
 */
package com.taldarix.nightfront.ui.sky

import com.taldarix.nightfront.astro.SkyView
import com.taldarix.nightfront.skymap.FramingCacheReader
import com.taldarix.nightfront.skymap.MapGeometry
import com.taldarix.nightfront.skymap.SkyObjectLookup
import com.taldarix.nightfront.skymap.HipsSurvey
import java.util.Locale
import kotlin.math.roundToLong

/**
 * The Sky map's menu labels and status messages.
 */
internal object SkyMapText {
    /**
     * Three tiers: 10° and above rounds to whole degrees (12.6 → "13°"), 1° up to 10° keeps one
     * decimal (2.34 → "2.3°"), and anything below 1°, negatives included, becomes arcminutes (0.5
     * → "30′").
     */
    fun formatAngle(degrees: Double): String =
        if (degrees >= 10) "${degrees.roundToLong()}°"
        else if (degrees >= 1) String.format(Locale.ROOT, "%.1f°", degrees)
        else "${(degrees * 60).roundToLong()}′"

    /**
     * The first size comes straight from view.fieldDeg and the second from
     * MapGeometry.fieldOfView(view), both through formatAngle.
     */
    fun framingSummary(view: SkyView): String =
        "Field ${formatAngle(view.fieldDeg)} × ${formatAngle(MapGeometry.fieldOfView(view))} · " +
            "center ${formatRightAscension(view.raDeg)} ${formatDeclination(view.decDeg)}"


    fun formatRightAscension(ra: Double): String {
        // mod(360) brings negative RA into range, and 15° make one hour, so 187.5° gives 750
        // minutes, which prints as "12h 30m"; rounding can reach 1440 (359.999°), and % 1440 wraps
        // that to 0h 00m.
        val totalMinutes = (ra.mod(360.0) / 15.0 * 60.0).roundToLong() % 1440
        val minute = (if (totalMinutes < 0) totalMinutes + 1440 else totalMinutes)
        return String.format(Locale.ROOT, "%dh %02dm", minute / 60, minute % 60)
    }

    fun formatDeclination(dec: Double): String {
        // Rounds the absolute value to whole arcminutes before splitting it, so −12.51° gives 751,
        // which prints as "−12° 31′" with no sign inside the parts.
        val total = (kotlin.math.abs(dec) * 60.0).roundToLong()
        // A value that rounds to zero, such as −0.004°, prints "+0° 00′" rather than a negative
        // zero; the negative sign is the Unicode minus.
        val sign = if (dec < 0 && total > 0) "−" else "+"
        return String.format(Locale.ROOT, "%s%d° %02d′", sign, total / 60, total % 60)
    }

    /**
     * Null parts are dropped, so this reads "" when both are null.
     */
    fun subtitleOf(survey: HipsSurvey): String =
        listOfNotNull(survey.title, survey.coverageNote).joinToString(" · ")

    /**
     * Unknown categories get the same label as "infrared-other".
     */
    fun categoryName(category: String): String = when (category) {
        "visible" -> "Visible color"
        "infrared-other" -> "Infrared and other"
        "narrowband" -> "Narrowband"
        "added" -> "Added by you"
        else -> "Infrared and other"
    }

    /**
     * The helper text for target labels, which only Frame mode draws.
     */
    fun labelModeHint(frameActive: Boolean): String = when {
        !frameActive -> "Frame mode only: open Frame on a target to name its neighbors."
        else -> "The name of each of this config's targets beside its dashed outline, " +
            "a mosaic once by its name; the outlines stay."
    }

    /**
     * The helper text for the horizon shading, which needs Frame mode and a chosen config.
     */
    fun horizonHint(frameActive: Boolean, hasTarget: Boolean): String = when {
        // The Frame check comes first, so hasTarget only matters in Frame mode.
        !frameActive -> "Frame mode only: the horizon is a config's site and floor."
        !hasTarget -> "Choose a config under Frame for: the horizon is its site's floor."
        else -> "Shades the sky below this config's floor (its custom horizon, else Min Altitude) " +
            "at the moment marked on the card's night chart, as the planner sees it."
    }

    /** The status lines that can apply at once. */
    fun overlayWarnings(status: SkyFrameStatus, deepZoomDeferred: Boolean): List<String> =
        buildList {
            // Offline and loading are exclusive: offline wins. The later checks are independent,
            // so several lines can appear, in this order.
            if (status.offline) add("Offline: showing cached imagery")
            else if (status.loading) add("Loading imagery…")
            if (status.refusedFiles > 0) add(refusedImages(status.refusedFiles))
            // The too-wide line needs both the deferred flag and status.ninaTooWide.
            if (deepZoomDeferred && status.ninaTooWide) add("Zoom in below 30° to see the NINA sky cache")
            if (status.ninaRotatedSkipped > 0) add(rotatedTiles(status.ninaRotatedSkipped))
            if (status.ninaUnreadable > 0) add(unreadableTiles(status.ninaUnreadable))
            // These two are ready-made texts, added unchanged when non-null.
            status.ninaMissing?.let(::add)
            status.deepZoomNote?.let(::add)
        }

    fun cacheStatus(state: NinaCache.State): String = when (state) {
        NinaCache.State.NotRead -> "not read yet"
        NinaCache.State.Reading -> "reading…"
        is NinaCache.State.Failed -> when (val e = state.error) {
            null -> "not found"
            is FramingCacheReader.CacheResult.FolderNotFound -> "folder not found"
            is FramingCacheReader.CacheResult.NoCacheInfo -> "no CacheInfo.xml in the folder"
            is FramingCacheReader.CacheResult.Unreadable -> "unreadable: ${e.reason}"
            is FramingCacheReader.CacheResult.CacheFound -> "found"
        }
        is NinaCache.State.Ready -> {
            val image = state.image
            // The pack suffix appears only when the image is marked valid.
            val pack = if (image.valid) " · Northern Sky pack" else ""
            "${image.tiles.size} tiles$pack"
        }
    }

    /** The NINA sky cache line: `cacheStatus` with its prefix. */
    fun skyCacheStatus(state: NinaCache.State): String = "NINA sky cache: ${cacheStatus(state)}"

    fun searchHitSummary(result: SkyObjectLookup.Result): String {
        // Every source other than CATALOG is labelled SIMBAD.
        val where = if (result.source == SkyObjectLookup.Source.CATALOG) "catalog" else "SIMBAD"
        return "${result.displayName} · ${formatRightAscension(result.raDeg)} ${formatDeclination(result.decDeg)} ($where)"
    }

    /** A survey there is no tile source for. */
    fun unsupportedSurvey(survey: String): String =
        "That is not a survey this map can draw: $survey."

    /** The status line for a survey whose registry was unreachable. */
    fun registryError(name: String): String =
        "The registry could not be reached ($name). Try again when you are online."

    /** A name found neither in the catalogs nor in SIMBAD. */
    fun notFoundMessage(query: String): String =
        "Nothing called \"$query\" in the catalogs or SIMBAD."

    /** The credit line drawn with the imagery. */
    fun creditLine(credit: String): String = "Credit drawn on the map: $credit"

    /** The acknowledgment line. */
    fun acknowledgmentLine(acknowledgment: String): String = "Acknowledgment: $acknowledgment"

    /** The imagery files that were refused. */
    fun refusedImages(count: Int): String {
        // Only a count of exactly 1 is singular, so 0 reads "0 imagery files".
        val noun = if (count == 1) "file" else "files"
        return "$count imagery $noun refused (not an image, would not decode, or the " +
            "survey server is down): those regions stay empty"
    }

    /** The NINA cache tiles skipped because they carry a rotation. */
    fun rotatedTiles(count: Int): String {
        // Noun and verb both follow the count: 1 gives "tile carries … is", and 3 gives "tiles
        // carry … are".
        val noun = if (count == 1) "tile carries" else "tiles carry"
        val verb = if (count == 1) "is" else "are"
        return "$count NINA cache $noun a rotation and $verb not drawn"
    }

    fun unreadableTiles(count: Int): String {
        // Same singular-only-at-1 rule as the other count messages.
        val noun = if (count == 1) "tile" else "tiles"
        return "$count NINA cache $noun could not be read"
    }

}
