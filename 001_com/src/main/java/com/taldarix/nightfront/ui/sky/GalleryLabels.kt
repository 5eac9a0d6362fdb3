package com.taldarix.nightfront.ui.sky

import com.taldarix.nightfront.skymap.ActionDispatcher
import com.taldarix.nightfront.skymap.Angles
import com.taldarix.nightfront.skymap.Footprint
import com.taldarix.nightfront.skymap.GalleryEntry
import com.taldarix.nightfront.skymap.LinkStatus
import com.taldarix.nightfront.skymap.Placement
import com.taldarix.nightfront.skymap.PostOutcome
import com.taldarix.nightfront.skymap.PostResult
import com.taldarix.nightfront.skymap.QueueEntry
import com.taldarix.nightfront.skymap.SolveKind
import com.taldarix.nightfront.skymap.SortKey
import com.taldarix.nightfront.skymap.TanWcs

import java.util.Locale
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.roundToLong
import kotlin.math.sin

/**
 * Human-readable strings for the gallery surfaces: pure text, no Android types.
 */
object GalleryLabels {

    /** A label followed by a count. */
    fun withCount(label: String, count: Int): String = "$label $count"

    /** Sort-mode labels: Posted, Captured, RA, Name. */
    fun sortModeLabel(key: SortKey): String = when (key) {
        SortKey.POSTED -> "Posted"
        SortKey.CAPTURED -> "Captured"
        SortKey.RA -> "RA"
        SortKey.NAME -> "Name"
    }

    /**
     * One entry's caption: title, then rig.
     */
    fun captionLine(entry: GalleryEntry): String {
        // A blank or whitespace-only rig is dropped, so the caption has no dangling separator.
        val rig = entry.rig?.trim()?.takeIf { it.isNotEmpty() }
        return listOfNotNull(entry.title, rig).joinToString(" · ")
    }

    /**
     * Why the filtered gallery shows nothing, naming the filters that are on and how to show all
     * [loadedCount] images.
     */
    fun noMatchesMessage(loadedCount: Int, hiddenRigs: List<String>, requirePlacement: Boolean): String {
        val rigsHidden = hiddenRigs.isNotEmpty()
        // One hidden rig is named, two or three are listed, and more are only counted. With none
        // hidden the clause is built but never used.
        val rigClause = if (hiddenRigs.size == 1) "the ${hiddenRigs.single()} rig filter"
            else if (hiddenRigs.size in 2..3) "the rig filter (${hiddenRigs.joinToString(", ")})"
            else "the rig filter (${hiddenRigs.size} rigs)"
        // The combined message is checked first, so both filters being on is never reported as
        // just one.
        return when {
            requirePlacement && rigsHidden ->
                "No images match: Needs placing and $rigClause are on " +
                    "— click All rigs and Needs placing to show all $loadedCount."
            requirePlacement ->
                "No images match: Needs placing is on — click it to show all $loadedCount."
            rigsHidden ->
                "No images match: $rigClause is on — click All rigs to show all $loadedCount."
            else -> "No images match these filters."
        }
    }

    /**
     * How the entry was placed; for an unplaced entry, whether a post or a solve is under way.
     */
    fun placementStatus(entry: GalleryEntry, galleryElsewhere: List<QueueEntry>): String {
        val placement = entry.placement
        return if (placement != null) placementDescription(placement)
        else when {
            // A post anywhere in the list wins over a started solve. A queue of only unstarted
            // solves still reads "Needs placing".
            galleryElsewhere.any { it.kind == SolveKind.POST } -> "Posting…"
            galleryElsewhere.any { it.started } -> "Solving…"
            else -> "Needs placing"
        }
    }

    /**
     * The viewer's single metadata line: the entry's rig, then, for an unplaced entry, the given
     * notes, else its capture dates (falling back to the posted date).
     */
    fun detailLine(
        entry: GalleryEntry,
        integrationDateSpan: String?,
        dateFromCatalogNote: String?,
    ): String {
        val rig = entry.rig?.trim()?.takeIf { it.isNotEmpty() }
        // Prefers the last capture date over the first. take(10) keeps the first ten characters of
        // the posted time, which is the date part of an ISO-8601 timestamp.
        val whenLine = entry.captured?.let { span -> span.last ?: span.first }
            ?: entry.postedAtUtc?.take(10)
        // Only an unplaced entry shows a note, with the catalog date note before the integration
        // span. A placed entry always gets the date line.
        val detail = (if (entry.placement == null) (dateFromCatalogNote ?: integrationDateSpan)
            else null) ?: whenLine
        return listOfNotNull(rig, detail).joinToString(" · ")
    }

    /** The note shown for an entry, as given. */
    fun statusNote(entry: GalleryEntry, note: String?): String? = note

    fun placementMethodLabel(method: String): String = when (method) {
        "header-wcs" -> "WCS from the file's header"
        "astap" -> "Plate solved by ASTAP"
        "astrometry-net" -> "Plate solved online (astrometry.net)"
        "pinned" -> "Placed with star pins"
        "hand" -> "Placed by hand"
        "snapped" -> "Snapped to the survey"
        else -> "Placed ($method)"
    }

    /**
     * The method label, with the match quality of a snap or the pin count of a pinned placement.
     */
    fun placementDescription(placement: Placement): String {
        val label = placementMethodLabel(placement.method)
        return when (placement.method) {
            "snapped" -> {
                // A missing, NaN or infinite quality drops the bracket and shows the bare label.
                // For a stars snap, 0.873 shows as "87 % matched".
                val q = placement.quality?.takeIf { it.isFinite() } ?: return label
                when (placement.source) {
                    "stars" -> "$label (stars, ${Math.round(q * 100.0)} % matched)"
                    "survey" -> "$label (survey, ${"ρ %.2f".format(Locale.ROOT, q)})"
                    else -> label
                }
            }
            "pinned" -> {
                // Without a pin count the bare label is shown, even if an angle is set.
                val pins = placement.pinCount ?: return label
                val count = if (pins == 1) "1 pin" else "$pins pins"
                val angle = placement.angle?.let { ", ${AngleText.format(it)}" }.orEmpty()
                "$label ($count$angle)"
            }
            else -> label
        }
    }

    /** The active system's note; null when denied or when there is no system. */
    fun systemNote(denied: Boolean, systemName: String?): String? =
        if (denied) null else systemName?.let { "System: $it" }

    /** RA and Dec of the image center. */
    fun centerCoordinates(wcs: TanWcs): String {
        // Returns a dash when the center does not project to the sky.
        val c = wcs.toSky(wcs.width / 2.0 + 0.5, wcs.height / 2.0 + 0.5) ?: return "—"
        return "${formatRa(c.ra)} ${formatDec(c.dec)}"
    }

    /**
     * Field size in degrees, with where north points when the mapping gives it.
     */
    fun fieldOfView(wcs: TanWcs): String {
        // Converts arcseconds to degrees. A 3000 px side at 1.2″/px spans 3600″, which is 1.00°.
        val scaleDegrees = wcs.arcsecPerPx / 3600.0
        val rotationText = northRotation(wcs)?.let { deg ->
            // Values that round to 360.0 are shown as 0.0.
            " · %.1f°".format(Locale.ROOT, if (deg >= 359.95) 0.0 else deg)
        }.orEmpty()
        return "${formatDegrees(wcs.width * scaleDegrees)} × " +
            "${formatDegrees(wcs.height * scaleDegrees)}$rotationText"
    }

    /**
     * Arcseconds per pixel, scaled to the linked original's pixel grid when there is one.
     */
    fun pixelScale(entry: GalleryEntry, wcs: TanWcs): String {
        val displayScale = wcs.arcsecPerPx
        val original = entry.original
        // Rescales by the ratio of heights only. A 2.0″/px copy that is 2000 px tall, linked to a
        // 4000 px original, shows 1.0″/px.
        val arcsecPerPx = if (original != null)
            displayScale * entry.height / original.height else displayScale
        return "${Angles.formatArcsec(arcsecPerPx)}″/px"
    }

    /**
     * Where north points: the bearing in degrees, in [0, 360), from the center pixel to the pixel
     * above it, measured from north through east. Null when the mapping doesn't project there.
     */
    fun northRotation(wcs: TanWcs): Double? {
        // Uses the same center point as centerCoordinates, so the rotation is taken where the
        // shown coordinates are. A width of 1000 gives 500.5.
        val px = wcs.width / 2.0 + 0.5
        val py = wcs.height / 2.0 + 0.5
        val center = wcs.toSky(px, py) ?: return null
        val north = wcs.toSky(px, py - 1) ?: return null // one pixel up
        val dec1 = Math.toRadians(center.dec)
        val dec2 = Math.toRadians(north.dec)
        val dra = Math.toRadians(north.ra - center.ra)
        // Bearing from the center to the point above it, measured east of north: atan2(sin Δα·cos
        // δ2, cos δ1·sin δ2 − sin δ1·cos δ2·cos Δα). atan2 returns a value in (−180, 180].
        val angle = Math.toDegrees(
            atan2(sin(dra) * cos(dec2),
                cos(dec1) * sin(dec2) - sin(dec1) * cos(dec2) * cos(dra)),
        )
        // Folds negative bearings into [0, 360), so −30° becomes 330°.
        return angle.mod(360.0)
    }

    fun dateRange(entry: GalleryEntry): String? = entry.captured?.let { span ->
        when {
            // With one end of the span known, that end is shown. With both missing, the result is
            // null.
            span.first == null || span.last == null -> span.first ?: span.last
            span.first == span.last -> span.first
            else -> "${span.first} → ${span.last}"
        }
    }

    fun positionInSet(batch: List<String>, nounVersion: String?): String? {
        // A single image has no "next", so no position is shown. The returned index is 1-based.
        if (batch.size < 2 || nounVersion == null) return null
        val at = batch.indexOf(nounVersion)
        // indexOf gives −1 when the version is not in the batch, which yields null.
        return if (at < 0) null else "${at + 1} of ${batch.size} images here — click again for the next."
    }

    /** Per-filter integration in hours, joined; null when there is none. */
    fun filterSummary(entry: GalleryEntry): String? =
        entry.integration.takeIf { it.isNotEmpty() }
            ?.joinToString(" · ") { "${it.filter} ${Angles.formatArcsec(it.seconds / 3600.0)} h" }

    /** Status line for the linked original. */
    fun linkStatusText(status: LinkStatus): String = when (status) {
        LinkStatus.NoLink -> "none linked: the gallery's copy is all there is"
        LinkStatus.DefaultLink -> "checking…"
        is LinkStatus.ExternalLink -> "${status.path} · Original not found"
        is LinkStatus.DirectLink -> "${status.path} · found"
        is LinkStatus.SavedLink -> "${status.path} · Original changed since posting"
    }

    /** Explains a missing or changed original; null otherwise. */
    fun linkMismatchWarning(entry: GalleryEntry, status: LinkStatus): String? {
        val wanted = entry.original ?: return null
        val pixels = "${wanted.width} × ${wanted.height}"
        return when (status) {
            is LinkStatus.ExternalLink ->
                "The drive may not be connected, or the file has moved. The " +
                "map shows the gallery's copy (${entry.width} × ${entry.height}), " +
                "which is fine until you zoom in past it. Relink accepts only a " +
                "$pixels image, because the image's sky position depends on its pixel grid."
            is LinkStatus.SavedLink ->
                if (status.sameSize) "The file is the same size but its content changed. " +
                    "The map stays on the gallery's copy; rebuild the copy from it to " +
                    "show the new version, or relink the original you posted."
                else "The file is no longer $pixels, so the image's sky position " +
                    "no longer fits it. Relink the $pixels original, or post the new " +
                    "version as a new image."
            else -> null
        }
    }

    /** Detail-panel status for the tile builder; null = nothing worth saying. */
    fun tileStatus(state: Footprint?): String? = when (state) {
        is Footprint.SizedFootprint ->
            if (state.total > 0) "Building tiles from the original · ${100L * state.done / state.total} %"
            else "Building tiles from the original"
        Footprint.DeepZoomReady -> "Deep zoom: tiles ready"
        is Footprint.Unavailable -> "Deep zoom unavailable: ${state.reason}"
        else -> null
    }

    /** The first queued job for the entry, in words. */
    fun solveStatus(galleryElsewhere: List<QueueEntry>): String? {
        // Only the head of the queue is described. Later jobs are not mentioned.
        val first = galleryElsewhere.firstOrNull() ?: return null
        return when (first.kind) {
            SolveKind.POST -> if (first.started) "Posting…" else "Waiting to post"
            SolveKind.ASTAP -> if (first.started) "ASTAP solving…" else "ASTAP queued"
            SolveKind.ONLINE -> if (first.started)
                "Solving online at astrometry.net (usually one to five minutes)…"
                else "Online solve: waiting its turn"
        }
    }

    /** What the suggestion banner asks, per offer kind. */
    fun suggestionText(offer: ActionDispatcher): String = when (offer) {
        is ActionDispatcher.Connected -> when (offer.source) {
            "online" -> "astrometry.net placed this image. Use it?"
            "linear-master" -> "ASTAP placed this image from its project's master. Use it?"
            else -> "ASTAP placed this image. Use it?"
        }
        is ActionDispatcher.ActionListener -> "ASTAP solved the linked project's master. " +
            "Placing by hand can start from its exact scale and rotation, leaving only a shift."
    }

    fun removeConfirmTitle(entry: GalleryEntry): String = "Remove \"${entry.title}\" from the gallery?"

    fun removeConfirmMessage(entry: GalleryEntry): String {
        val originalNote = entry.original?.let { "Your original file is not touched: ${it.path}" }
            ?: "There is no linked original."
        return "This deletes the gallery's entry for this image, with its display copy and thumbnail. $originalNote"
    }

    fun onlineSolveConfirmTitle(entry: GalleryEntry): String = "Solve \"${entry.title}\" online?"

    /** What an online solve uploads, including the hints sent with it. */
    fun onlineSolveConfirmMessage(entry: GalleryEntry): String {
        val hints = buildList {
            entry.scaleHint?.let { add("its scale hint (${Angles.formatArcsec(it)}″/px)") }
            val objectName = entry.objects.firstOrNull()?.name
            // An object name is used before RA/Dec as the position hint. Coordinates count only
            // when both are present.
            if (objectName != null) {
                add("its position hint (near $objectName)")
            } else {
                val ra = entry.raHint
                val dec = entry.decHint
                if (ra != null && dec != null) add("its position hint (${formatRa(ra)} ${formatDec(dec)})")
            }
        }
        // Hints are joined with "and". With no hints the ", with" clause is left out.
        return "NightFront will upload a 2000-pixel version of this image's gallery copy to astrometry.net" +
            (if (hints.isEmpty()) "" else ", with " + hints.joinToString(" and ")) +
            ". Your original is never uploaded. The upload is marked private, with no commercial use " +
            "and no modifications allowed. Solving usually takes one to five minutes, in the background." +
            "\n\nNightFront asks every time. There is no \"always\" setting."
    }

    /** Why a replacement image of another size is refused. */
    fun replaceSizeMismatch(width: Int, height: Int, entry: GalleryEntry): String {
        // Without a linked original, the entry's own size is the size to match.
        val originalSize = entry.original?.let { "${it.width} × ${it.height}" }
            ?: "${entry.width} × ${entry.height}"
        return "That image is $width × $height pixels; this entry's original is $originalSize. " +
            "Replace takes only an image of the same size, because the sky position depends on the " +
            "pixel grid. Post the new version as a new image instead."
    }

    fun notDone(reason: String): String = "Not done: $reason"

    fun notPosted(name: String, reason: String): String = "Not posted: $name: $reason"

    /**
     * A null or blank reason is replaced by a generic one, so the message never ends in an empty
     * clause.
     */
    fun postFailed(name: String, reason: String?): String =
        notPosted(name, reason?.takeIf { !it.isBlank() } ?: "the post failed")

    fun simbadMiss(name: String, missingNames: List<String>): String =
        "$name: SIMBAD did not find ${missingNames.joinToString(", ")}; the image needs a position to be placed"

    /** Messages for a post: the failure, or the object names SIMBAD could not find. */
    fun postMessages(name: String, imageName: String, outcome: PostOutcome): List<String> =
        when (val result = outcome.result) {
            is PostResult.Failed -> listOf(notPosted(name, result.message))
            is PostResult.Posted ->
                if (outcome.missingNames.isEmpty()) emptyList()
                else listOf(simbadMiss(imageName, outcome.missingNames))
        }

    fun couldNotOpen(name: String, error: String): String = notDone("could not open $name ($error)")

    fun notFound(name: String): String = "$name was not found."

    fun unreadableSize(name: String): String = "Could not read the size of $name."

    /** Right ascension in degrees as hours, minutes and seconds. */
    fun formatRa(ra: Double): String {
        // Normalizes RA to [0, 360), converts degrees to hours (÷15) and then to whole seconds.
        // The outer mod wraps a value that rounds up to 24h back to 0h. Example: 83.82° is 5.588
        // h, or 20117 s, shown as "5h 35m 17s".
        val seconds = (ra.mod(360.0) / 15.0 * 3600.0).roundToLong().mod(86400L)
        return "%dh %02dm %02ds".format(Locale.ROOT, seconds / 3600, seconds / 60 % 60, seconds % 60)
    }

    fun formatDec(dec: Double): String = DeclinationText.format(dec)

    /**
     * Shows one decimal from 10° up and two below that, by magnitude, so negatives too. 12.345
     * shows as "12.3°" and 1.234 as "1.23°".
     */
    fun formatDegrees(degrees: Double): String =
        if (abs(degrees) >= 10.0) "%.1f°".format(Locale.ROOT, degrees)
        else "%.2f°".format(Locale.ROOT, degrees)
}
