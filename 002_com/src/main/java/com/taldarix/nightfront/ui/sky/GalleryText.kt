package com.taldarix.nightfront.ui.sky

import com.taldarix.nightfront.skymap.FilterIntegration
import com.taldarix.nightfront.skymap.FrameMetadataParser
import com.taldarix.nightfront.skymap.GalleryEntry
import com.taldarix.nightfront.skymap.IndexStatus
import com.taldarix.nightfront.skymap.Outcome
import com.taldarix.nightfront.skymap.Placement
import com.taldarix.nightfront.skymap.PlacementActivity
import com.taldarix.nightfront.skymap.PlacementOutcome
import com.taldarix.nightfront.skymap.PostStatus
import com.taldarix.nightfront.skymap.Posted
import com.taldarix.nightfront.skymap.SolverBackend
import com.taldarix.nightfront.skymap.TanWcs
import com.taldarix.nightfront.skymap.TileBuildState
import java.util.Locale
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.roundToLong
import kotlin.math.sin

/**
 * The gallery window's sentences, as pure functions, so the dialogs do not assemble
 * strings inline.
 */
internal object GalleryText {

    /** Appends a count to a label, separated by a space. */
    fun appendCount(base: String, count: Int) = "$base $count"

    /** The sort-key selector's labels. */
    fun sortLabel(key: PostStatus): String = when (key) {
        PostStatus.POSTED -> "Posted"
        PostStatus.CAPTURED -> "Captured"
        PostStatus.RA -> "RA"
        PostStatus.NAME -> "Name"
    }

    /** The caption line beneath a tile: the image's title, then its rig. */
    fun captionLine(entry: GalleryEntry): String =
        listOfNotNull(entry.title, entry.rig?.trim()?.ifEmpty { null }).joinToString(" · ")

    /**
     * The message when every tile is filtered away, naming each filter that is on (one rig
     * by name, two or three listed, more counted), so the reader can switch the right one off.
     */
    fun noMatchMessage(count: Int, rigs: List<String>, needsPlacing: Boolean): String {
        // The checks run in order of size: one rig by name, then two or three listed, then four or
        // more counted. No rigs gives null.
        val rigPhrase = when {
            rigs.size == 1 -> "the ${rigs.single()} rig filter"
            rigs.size in 2..3 -> "the rig filter (${rigs.joinToString(", ")})"
            rigs.isNotEmpty() -> "the rig filter (${rigs.size} rigs)"
            else -> null
        }
        // The combined case must come first, or the message would name only one of the two
        // filters.
        return when {
            needsPlacing && rigPhrase != null -> "No images match: Needs placing and " +
                "$rigPhrase are on — click All rigs and Needs placing to show all $count."
            rigPhrase != null -> "No images match: $rigPhrase is on — " +
                "click All rigs to show all $count."
            needsPlacing -> "No images match: Needs placing is on — click it to show all $count."
            else -> "No images match these filters."
        }
    }

    /** The status line of a tile: its placement, or what is under way for it. */
    fun placementStatus(entry: GalleryEntry, activities: List<PlacementActivity>): String =
        entry.placement?.let { placementDetail(it) }
            ?: when {
                // A post is checked before solves, so any post activity reads "Posting…" even when
                // it is not running. A placement, when present, outranks both.
                activities.any { it.kind == SolverBackend.POST } -> "Posting…"
                activities.any { it.isRunning } -> "Solving…"
                else -> "Needs placing"
            }

    /** The label for a placement's source. */
    fun placementMethodLabel(source: String): String = when (source) {
        "header-wcs" -> "WCS from the file's header"
        "astap" -> "Plate solved by ASTAP"
        "pixinsight" -> "Plate solved by PixInsight"
        "astrometry-net" -> "Plate solved online (astrometry.net)"
        "pinned" -> "Placed with star pins"
        "snapped" -> "Snapped to the survey"
        "hand" -> "Placed by hand"
        else -> "Placed ($source)"
    }

    /** The solver's word for what it did, with the one number each method can report. */
    fun placementDetail(placement: Placement): String {
        val method = placementMethodLabel(placement.source)
        return when (placement.source) {
            "snapped" -> {
                val score = placement.snapScore
                // A missing or non-finite score leaves just the method's label.
                if (score == null || !score.isFinite()) {
                    method
                } else when (placement.snapMethod) {
                    "stars" -> "$method (stars, ${Math.round(score * 100.0)} % matched)"
                    "survey" -> "$method (survey, ${"ρ %.2f".format(Locale.ROOT, score)})"
                    else -> method
                }
            }
            "pinned" -> {
                val count = placement.pinCount
                if (count == null) {
                    method
                } else {
                    val pins = if (count == 1) "1 pin" else "$count pins"
                    // The residual is appended only when it is known.
                    val spread = placement.pinResidualArcsec
                        ?.let { ", " + PlacementText.formatArcseconds(it) }
                        ?: ""
                    "$method ($pins$spread)"
                }
            }
            else -> method
        }
    }

    /**
     * The detail line under an image's title: its rig, then the given place while the image
     * is unplaced, or else the day it was captured (or posted).
     */
    fun detailLine(
        entry: GalleryEntry,
        placedPlace: String?,
        unplacedPlace: String?,
    ): String {
        val rig = entry.rig?.trim()?.ifEmpty { null }
        // The day prefers the last capture date, then the first. Failing both, it uses the first
        // ten characters of the posting time, which is the date part of an ISO-8601 timestamp.
        val day = entry.captured?.to ?: entry.captured?.from
            ?: entry.postedAtUtc?.take(10)
        // A place is shown only while the image is unplaced, preferring the unplaced place over
        // the placed one. Once the image is placed, the day takes its slot.
        val place = if (entry.placement == null) unplacedPlace ?: placedPlace else null
        return listOfNotNull(rig, place ?: day).joinToString(" · ")
    }

    /** The place line; the entry is not consulted, the given place stands as it is. */
    fun placeLine(entry: GalleryEntry, place: String?): String? = place

    /** Names a system-provided value, unless it is the user's own. */
    fun systemNote(isCustom: Boolean, name: String?): String? =
        if (!isCustom && name != null) "System: $name" else null

    /** What saving a new scale does for this image. */
    fun scaleSaveNote(entry: GalleryEntry): String =
        if (entry.isUnplaced) "Saving a new scale tries ASTAP again."
        else "Saving a new scale keeps this image where it is placed; Re-solve starts from it."

    /** The sky position of the image centre, or a dash when it cannot be mapped. */
    fun centerPosition(wcs: TanWcs): String {
        // W / 2 + 0.5 equals (W + 1) / 2, the middle pixel under 1-based pixel coordinates. A
        // 4000-pixel width gives 2000.5.
        val center = wcs.pixelToSky(wcs.width / 2.0 + 0.5, wcs.height / 2.0 + 0.5) ?: return "—"
        return formatRightAscension(center.raDeg) + " " + formatDeclination(center.decDeg)
    }

    /** The field of view in degrees, followed by the rotation when it is known. */
    fun fieldSize(wcs: TanWcs): String {
        // A scale of 1.5″/px over 4000 pixels is 6000″, which is 1.67°.
        val degreesPerPixel = wcs.scaleArcsecPerPx / 3600.0
        // A rotation that would print as 360.0 reads as 0.0.
        val rotation = rotationDegrees(wcs)
            ?.let { " · %.1f°".format(Locale.ROOT, if (it >= 359.95) 0.0 else it) }
            ?: ""
        return formatDegrees(wcs.width * degreesPerPixel) + " × " +
            formatDegrees(wcs.height * degreesPerPixel) + rotation
    }

    /** The pixel scale, stated for the linked original's resolution when there is one. */
    fun pixelScale(entry: GalleryEntry, wcs: TanWcs): String {
        val linked = entry.original
        // The scale is rescaled by the ratio of heights. A 2000-pixel-high copy at 3″/px whose
        // original is 4000 high reports 1.5″/px.
        val scale = if (linked != null) wcs.scaleArcsecPerPx * entry.height / linked.height
        else wcs.scaleArcsecPerPx
        return FrameMetadataParser.formatNumber(scale) + "″/px"
    }

    /**
     * The bearing from the image centre to the pixel above it, in degrees east of north,
     * from 0 up to 360; null when either point cannot be mapped.
     */
    fun rotationDegrees(wcs: TanWcs): Double? {
        val x = wcs.width / 2.0 + 0.5
        val y = wcs.height / 2.0 + 0.5
        val center = wcs.pixelToSky(x, y) ?: return null
        // The neighbour is one pixel lower in y, which this function takes as "above". Both points
        // must map, or there is no rotation.
        val above = wcs.pixelToSky(x, y - 1.0) ?: return null
        val dec1 = Math.toRadians(center.decDeg)
        val dec2 = Math.toRadians(above.decDeg)
        val deltaRa = Math.toRadians(above.raDeg - center.raDeg)
        // This is the great-circle initial bearing from the centre to the neighbouring point,
        // measured east of north. atan2 returns -180 to 180.
        val bearing = Math.toDegrees(
            atan2(
                sin(deltaRa) * cos(dec2),
                cos(dec1) * sin(dec2) - sin(dec1) * cos(dec2) * cos(deltaRa),
            )
        )
        // mod brings the bearing into 0 up to 360, so -90 becomes 270.
        return bearing.mod(360.0)
    }

    /** The capture dates: one day, or the first and last when they differ. */
    fun captureRange(entry: GalleryEntry): String? {
        val dates = entry.captured ?: return null
        // An arrow is used only when both ends exist and differ. Otherwise the message shows
        // whichever date is present, and null if neither is.
        return if (dates.from != null && dates.to != null && dates.from != dates.to) {
            "${dates.from} → ${dates.to}"
        } else {
            dates.from ?: dates.to
        }
    }

    /** Which of the images stacked at one spot is selected, when there are several. */
    fun stackHint(ids: List<String>, selected: String?): String? {
        // A hint needs at least two stacked images and a selection. A selection not in the list
        // gives null.
        if (ids.size >= 2 && selected != null) {
            // The index is zero-based, so the message adds one.
            val index = ids.indexOf(selected)
            return if (index < 0) null
            else "${index + 1} of ${ids.size} images here — click again for the next."
        }
        return null
    }

    /** The integration time per filter, or null when none is recorded. */
    fun integrationLine(entry: GalleryEntry): String? =
        entry.integration.takeIf { it.isNotEmpty() }
            ?.joinToString(" · ") { filterIntegrationLabel(it) }

    /** The prompt confirming a solver's placement. */
    fun solverSourceNote(outcome: PlacementOutcome): String = when (outcome) {
        is PlacementOutcome.Placed -> when (outcome.from) {
            "linear-master" -> "ASTAP placed this image from its project's master. Use it?"
            "online" -> "astrometry.net placed this image. Use it?"
            "pixinsight" -> "PixInsight placed this image. Use it?"
            else -> "ASTAP placed this image. Use it?"
        }
        is PlacementOutcome.MasterReference ->
            "ASTAP solved the linked project's master: its scale and rotation leave only a " +
                "shift to place by hand."
    }

    /** The delete confirmation, naming the image. */
    fun removeConfirm(entry: GalleryEntry): String =
        "Remove \"${entry.title}\" from the gallery?"

    /** The delete dialog's warning, naming the linked original when there is one. */
    fun deleteWarning(entry: GalleryEntry): String {
        val linked = entry.original
        return "Deletes this entry, its display copy and thumbnail. " +
            if (linked != null) "Your original is not touched: ${linked.path}"
            else "There is no linked original."
    }

    /** The online-solve confirmation names the image, like the others. */
    fun onlineSolveConfirm(entry: GalleryEntry): String =
        "Solve \"${entry.title}\" online?"

    /**
     * The online-solve note, listing the hints the entry has (the scale, the position, or
     * the first object), what is uploaded and the service's terms.
     */
    fun astrometryUploadNote(entry: GalleryEntry): String {
        val clues = buildList {
            entry.hintScaleArcsecPerPx?.let { add("its scale hint (${FrameMetadataParser.formatNumber(it)}″/px)") }
            val named = entry.objects.firstOrNull()?.name
            // A numeric position takes precedence over an object name, and only the first object
            // is used.
            when {
                entry.hintRaDeg != null && entry.hintDecDeg != null ->
                    add("its position hint (${formatRightAscension(entry.hintRaDeg)} " +
                        formatDeclination(entry.hintDecDeg) + ")")
                named != null -> add("its position hint (near $named)")
            }
        }
        return "Uploads a 2000-pixel version of this image's gallery copy to " +
            "astrometry.net" +
            (if (clues.isEmpty()) " with no hints (a blind solve, which can take longer)"
             else ", with ${clues.joinToString(" and ")}") +
            "; your original is never uploaded. Marked private, no commercial use, no " +
            "modifications. Takes 1–5 minutes, in the background. NightFront asks every time."
    }

    /** The refusal of an image whose size differs from the original's (or the copy's). */
    fun wrongSizeMessage(found: Int, found2: Int, entry: GalleryEntry): String {
        val linked = entry.original
        // The expected size is the original's when one is linked, or else the gallery entry's own
        // size.
        val expected = if (linked != null) "${linked.width} × ${linked.height}"
        else "${entry.width} × ${entry.height}"
        return "That image is $found × $found2, not $expected: post it as a new image instead."
    }

    /** A failed action, with its reason. */
    fun notDoneMessage(reason: String): String = "Not done: $reason"

    /** A failed post, naming the image. */
    fun notPostedMessage(title: String, reason: String): String =
        "Not posted: $title: $reason"

    /** A failed post; a missing or blank reason reads "the post failed". */
    fun postFailedMessage(title: String, reason: String?): String =
        notPostedMessage(title, reason?.takeIf { it.isNotBlank() } ?: "the post failed")

    /** Names the objects SIMBAD could not resolve. */
    fun simbadMissMessage(title: String, names: List<String>): String =
        "$title: SIMBAD did not find ${names.joinToString(", ")}; the image needs a position to be placed"

    /**
     * The report lines for one post: its failure under [title], or the objects SIMBAD
     * missed under [reportTitle].
     */
    fun problemMessages(title: String, reportTitle: String, result: Posted): List<String> =
        when (val write = result.write) {
            is Outcome.Failure -> listOf(notPostedMessage(title, write.reason))
            is Outcome.OutcomeSuccess ->
                if (result.unresolvedObjects.isEmpty()) emptyList()
                else listOf(simbadMissMessage(reportTitle, result.unresolvedObjects))
        }

    fun couldNotOpenMessage(path: String, reason: String): String =
        notDoneMessage("could not open $path ($reason)")

    /** A file that was not found. */
    fun notFoundMessage(path: String): String = "$path was not found."

    /** A file whose size could not be read. */
    fun sizeReadError(path: String): String = "Could not read the size of $path."

    /** Right ascension in degrees as `12h 05m 09s`. */
    fun formatRightAscension(ra: Double): String {
        // Negative or over-range angles are first folded into 0 to 360, then turned into whole
        // seconds of time (15° per hour). The final mod wraps a value that rounds up to 86400 s
        // back to 0h 00m 00s. For example, 181.2875° gives 12.0858 h, which is 43509 s, which
        // prints as 12h 05m 09s.
        val totalSeconds = (ra.mod(360.0) / 15.0 * 3600.0).roundToLong().mod(86400L)
        val h = totalSeconds / 3600
        val m = totalSeconds / 60 % 60
        val s = totalSeconds % 60
        // Locale.ROOT keeps the formatted numbers the same whatever the user's locale.
        return "%dh %02dm %02ds".format(Locale.ROOT, h, m, s)
    }

    fun formatDeclination(dec: Double): String = SkyMapText.formatDeclination(dec)

    /**
     * Sizes of 10° or more get one decimal and smaller ones two, so 12.345 prints as "12.3°" and
     * 1.667 as "1.67°". abs gives negative values the same treatment.
     */
    fun formatDegrees(degrees: Double): String =
        if (abs(degrees) >= 10) "%.1f°".format(Locale.ROOT, degrees) else "%.2f°".format(Locale.ROOT, degrees)

    /** The solve status line for the first activity, naming its backend. */
    fun solveStatus(activities: List<PlacementActivity>): String? {
        // Only the first activity is described.
        val lead = activities.firstOrNull() ?: return null
        return when (lead.kind) {
            // This when has no else, so every SolverBackend needs a branch here.
            SolverBackend.POST ->
                if (lead.isRunning) "Posting…" else "Waiting to post"
            SolverBackend.ASTAP ->
                if (lead.isRunning) "ASTAP solving…" else "ASTAP queued"
            SolverBackend.PIXINSIGHT ->
                if (lead.isRunning) "PixInsight solving offline (up to a few minutes)…"
                else "PixInsight queued"
            SolverBackend.ONLINE ->
                if (lead.isRunning) "Solving online at astrometry.net (1–5 min)…"
                else "Online solve: waiting its turn"
        }
    }

    /**
     * Seconds become hours, so 5400 s reads as 1.5 h.
     */
    private fun filterIntegrationLabel(integration: FilterIntegration): String =
        "${integration.filter} ${FrameMetadataParser.formatNumber(integration.seconds / 3600.0)} h"

    /** The state of the linked original, in words. */
    fun indexStatusLabel(status: IndexStatus): String = when (status) {
        IndexStatus.Checking -> "checking…"
        IndexStatus.NotLinked -> "none linked: the gallery's copy is all there is"
        is IndexStatus.Present -> "${java.io.File(status.path).name} · found"
        is IndexStatus.Missing -> "${java.io.File(status.path).name} · Original not on this computer"
        is IndexStatus.Changed -> "${java.io.File(status.path).name} · Original changed since posting"
    }

    /**
     * What a missing or changed original means for the image; null when there is no linked
     * original or nothing to say. [deepZoomWorks] is null when that is not known.
     */
    fun relinkHint(
        entry: GalleryEntry,
        status: IndexStatus,
        deepZoomWorks: Boolean?,
        usingGalleryCopy: Boolean,
    ): String? {
        // With no linked original there is nothing to say, even for a Missing status.
        val linked = entry.original ?: return null
        val size = "${linked.width} × ${linked.height}"
        return if (status is IndexStatus.Missing) {
            // The gallery copy being in use outranks what is known about deep zoom.
            if (usingGalleryCopy) {
                "Using the copy kept in the gallery."
            } else when (deepZoomWorks) {
                true -> "Deep zoom works; Rebuild copy needs the original."
                false -> "Deep zoom needs the original, which is not on this computer."
                // When it is unknown whether deep zoom works, the hint falls back to the relink
                // size rule.
                null -> "Drive offline or file moved: Relink takes only a $size image."
            }
        } else if (status is IndexStatus.Changed) {
            // If the size is unchanged, the placement still fits. If it changed, the sky position
            // no longer does.
            if (status.dimensionsMatch) {
                "Its content changed: the map keeps the copy. Rebuild the copy from it, or relink the original you posted."
            } else {
                "It is no longer $size, so its sky position no longer fits: relink the $size " +
                    "original, or post it as a new image."
            }
        } else {
            null
        }
    }

    /** False only for a missing original whose deep zoom works or whose gallery copy is in use. */
    fun canUseDeepZoom(
        status: IndexStatus,
        deepZoomWorks: Boolean?,
        usingGalleryCopy: Boolean,
    ): Boolean = status !is IndexStatus.Missing || deepZoomWorks != true && !usingGalleryCopy

    /** How many images deep zoom is being prepared for; null when none. */
    fun deepZoomPrepMessage(count: Int): String? = when {
        // Zero or a negative count shows nothing.
        count <= 0 -> null
        count == 1 -> "Preparing deep zoom for 1 image."
        else -> "Preparing deep zoom for $count images."
    }

    /** The tile build's state in plain words, or null when there is nothing to show. */
    fun tileBuildStatus(state: TileBuildState?): String? = when (state) {
        is TileBuildState.Building -> if (state.tilesTotal > 0) {
            "Building tiles from the original · ${100L * state.tilesWritten / state.tilesTotal} %"
        } else "Building tiles from the original"
        TileBuildState.Fetching -> "Fetching tiles from the gallery"
        TileBuildState.Ready -> "Deep zoom: tiles ready"
        is TileBuildState.Unreadable -> "Deep zoom unavailable: ${state.reason}"
        else -> null
    }
}
